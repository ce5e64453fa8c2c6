/*
 * Runs the app under Robolectric from a script and appends a transcript of what happens. Each
 * non-blank line of the steps file that does not start with # is a verb plus arguments, which step
 * dispatches. Launched activities, services created on bind, the current call target and the last
 * client session are kept as state shared across steps. Calls go through reflection, with JSON
 * arguments converted by value and putExtras, and interface parameters become proxies that print
 * their calls. After every step, settle pumps the main looper, prints new broadcasts, launches the
 * activities the app started and tears down the ones that finished.
 */
package com.hihonor.coauthservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app under Robolectric as Android and a person would, from a steps file given as
 * -Dsteps=FILE, and prints a transcript. Not a test: surefire leaves it out unless asked for by name (see ./run).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h780dp")
public class AppStart {
    /**
     * The Robolectric application that every intent, service, package and resource lookup goes
     * through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launched activities, oldest first; when no dialog shows, top and back act on the last entry,
     * and report removes the ones that finished.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /**
     * Services keyed by class name, so a second bind calls onBind on the same instance instead of
     * creating another.
     */
    private final Map<String, Service> services = new HashMap<>();

    /**
     * Target of "call" steps: what the last bind returned, or a non-primitive object a static step
     * returned; volatile because the static step sets it on the engine thread.
     */
    private volatile Object bound;

    /** The session id the service keys the last client that sent by (its reply Messenger's hash); "$client" in args. */
    private volatile int client;

    /**
     * How many entries of the shadow's sent-broadcast list have been printed; report prints only
     * those past it, and steps that send their own broadcast bump it first so the script's own
     * sends are not echoed back.
     */
    private int broadcastsSeen;

    @Test
    public void run() throws Exception {
        // Without -Dsteps the method returns at once, so an ordinary test run does nothing and
        // passes.
        String steps = System.getProperty("steps");
        if (steps == null) {
            return;
        }
        // Keeps the app's log lines off the console, leaving the transcript as the output.
        ShadowLog.stream = null;
        // Installed on the system image, the app is a system app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags
            |= android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        // Done before any step, so a bind made by a step or by the app already resolves to a lazy
        // binder.
        serveBinds();
        for (String line : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            say("> " + line);
            try {
                // The verb is the first word and the rest is everything after the first space,
                // trimmed; for example "call send [\"hi\"]" gives verb "call" and rest "send
                // [\"hi\"]".
                step(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
            } catch (Throwable e) {
                // Reflection wraps the app's exception in InvocationTargetException, so it is
                // unwrapped to print the app's own error; a failed step is printed and the run
                // goes on.
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                say("error: " + cause);
            }
            // Gives the app at least 200 ms after each step to react before the next line.
            settle(200);
        }
    }

    private void step(String verb, String rest) throws Exception {
        // Splits into the first word and everything after it, so a JSON argument after a name may
        // contain spaces.
        String[] words = rest.split("\\s+", 2);
        switch (verb) {
            case "device":
                DeviceSteps.apply(app, rest);
                break;
            case "start":
                // A short name is resolved through the manifest, and an optional JSON object
                // becomes the extras, e.g. "start MainActivity {\"n\":1}".
                Intent intent = new Intent(app, Class.forName(activityName(words[0])));
                putExtras(intent, words.length > 1 ? new JSONObject(words[1]) : new JSONObject());
                launch(intent);
                break;
            case "bind":
                Intent bindIntent = new Intent(app, Class.forName(serviceName(words[0])));
                // An optional second word becomes the intent's action; whatever onBind returns
                // becomes the target of later calls.
                bound = bindService(Class.forName(serviceName(words[0])), words.length > 1 ? bindIntent.setAction(words[1]) : bindIntent);
                say("bound: " + bound);
                break;
            case "call":
                call(words[0], words.length > 1 ? new JSONArray(words[1]) : new JSONArray());
                break;
            case "static":
                // Splits at the last dot, so "a.b.C.m" gives class a.b.C and method m; the method
                // is picked by name and argument count only.
                int dot = words[0].lastIndexOf('.');
                Class<?> owner = Class.forName(words[0].substring(0, dot));
                JSONArray json = words.length > 1 ? new JSONArray(words[1]) : new JSONArray();
                Method method = find(owner, words[0].substring(dot + 1), json);
                Object[] staticArgs = args(method.getParameterTypes(), json);
                // Invoked off the main thread, so code that posts to the main looper and waits can
                // finish while the runner keeps pumping it.
                onEngineThread(() -> {
                    Object result = method.invoke(null, staticArgs);
                    say("returned:" + show(result));
                    // An object it hands out becomes the target of the following calls.
                    if (result != null && !(result instanceof Number || result instanceof Boolean
                        || result instanceof String || result.getClass().isArray())) {
                        bound = result;
                    }
                    return null;
                });
                break;
            case "broadcast":
                // Form is "ACTION {extras} PERMISSION", split into at most three
                // whitespace-separated parts, so the extras object must be one word; the optional
                // third part is passed to sendBroadcast as the receiver permission.
                String[] parts = rest.split("\\s+", 3);
                Intent broadcast = new Intent(parts[0]);
                putExtras(broadcast, parts.length > 1 ? new JSONObject(parts[1]) : new JSONObject());
                // Counted before sending, so report does not print the script's own broadcast as
                // app output.
                broadcastsSeen++;
                app.sendBroadcast(broadcast, parts.length > 2 ? parts[2] : null);
                break;
            case "type":
                ((TextView) view(words[0])).setText(words.length > 1 ? words[1] : "");
                break;
            case "click":
                view(words[0]).performClick();
                break;
            case "pattern":
                // Looks in the top window for the first view whose class or a superclass has that
                // simple name, and passes it to DeviceSteps with the rest of the line.
                DeviceSteps.drawPattern(findByClass(top(), "HwLockPatternViewEx"), rest);
                break;
            case "finger":
            case "face":
                // The flag is true only when the rest is exactly "match".
                DeviceSteps.present(app, verb, "match".equals(rest));
                break;
            case "back":
                back();
                break;
            case "home":
                // The system holds every permission: it reaches each receiver, whatever permission guards it.
                java.util.Set<String> guards = new java.util.LinkedHashSet<>();
                for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
                    if (receiver.intentFilter.matchAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                        guards.add(receiver.broadcastPermission);
                    }
                }
                for (String guard : guards) {
                    // Counted in advance like the broadcast step, so these sends are not reported
                    // as the app's.
                    broadcastsSeen++;
                    app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), guard);
                }
                break;
            case "wait":
                // The rest must be a whole number of milliseconds; settle raises anything under
                // 100 to 100.
                settle(Long.parseLong(rest));
                break;
            case "shot":
                View root = top();
                // Each side is at least 1 because createBitmap rejects a zero width or height,
                // which a window that has not been laid out reports.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The PNG is written to the path given as the rest of the line.
                try (FileOutputStream out = new FileOutputStream(rest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                say("shot: " + rest);
                break;
            case "show":
                showTexts(top());
                break;
            default:
                // An unknown verb is printed, not thrown, so the script goes on.
                say("error: unknown step " + verb);
        }
    }

    /** Runs a call as the native engine does, on a thread of its own, while the main looper goes on. */
    private void onEngineThread(java.util.concurrent.Callable<?> call) throws Exception {
        // Errors from the call are printed with their cause, because a throw on this thread would
        // reach nothing.
        Thread engine = new Thread(() -> {
            try {
                call.call();
            } catch (Exception e) {
                say("error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }, "engine");
        engine.start();
        // Pumps the main looper while the engine thread lives; each settle(20) lasts at least 100
        // ms, so 500 rounds cap the wait at about 50 s, after which the step moves on with the
        // thread still running.
        for (int i = 0; i < 500 && engine.isAlive(); i++) {
            settle(20);
        }
    }

    /** Services that the app binds are created when bound, as Android does. */
    private void serveBinds() throws Exception {
        // Every service in the manifest gets an explicit-component bind entry in the shadow
        // application.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            ComponentName component = new ComponentName(app.getPackageName(), service.name);
            // A placeholder that creates the real service only when its local interface is
            // queried, then forwards the query to the service's own binder, giving null when
            // onBind did not return an IBinder.
            Binder lazy = new Binder() {
                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    // Services live on the main thread; a bind from another thread waits for it there.
                    java.util.concurrent.FutureTask<Object> create = new java.util.concurrent.FutureTask<>(
                        () -> bindService(Class.forName(service.name), new Intent().setComponent(component)));
                    try {
                        // On the main thread the task runs inline, because posting it and then
                        // waiting would block the looper it needs; any other thread posts it and
                        // waits.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            create.run();
                        } else {
                            new Handler(Looper.getMainLooper()).post(create);
                        }
                        // Waits at most 5 s; a timeout or a failure during creation surfaces as
                        // IllegalStateException.
                        Object binder = create.get(5, java.util.concurrent.TimeUnit.SECONDS);
                        return binder instanceof IBinder ? ((IBinder) binder).queryLocalInterface(descriptor) : null;
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            // Registered by component, so binding with an explicit intent for that service gets
            // the lazy binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                component, lazy);
        }
        // This intent binds to a bare Binder with no interface attached, so the bind succeeds but
        // any queryLocalInterface on it returns null.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(IdmHicomModule.HICOM_INTENT_ACTION).setComponent(new ComponentName(app, HiComModule.class)),
            new ComponentName(app, HiComModule.class), new Binder());
    }

    private Object bindService(Class<?> cls, Intent intent) {
        // One instance per class: it is created, but not started, on the first bind, and onBind
        // runs again with the given intent on each bind.
        Service service = services.get(cls.getName());
        if (service == null) {
            service = (Service) Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            services.put(cls.getName(), service);
            say("service created: " + cls.getSimpleName());
        }
        return service.onBind(intent);
    }

    private void call(String name, JSONArray json) throws Exception {
        // Messenger-backed binders are driven by "send": the first JSON element, as UTF-8 bytes
        // under "msg", becomes the message.
        if (bound instanceof IBinder && "send".equals(name)
            && ((IBinder) bound).getInterfaceDescriptor().contains("IMessenger")) {
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putByteArray("msg", json.getString(0).getBytes(StandardCharsets.UTF_8));
            message.setData(data);
            // Replies come back on the main looper and are printed as the client's view.
            message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message reply) {
                    say("client got:" + show(reply.getData().getByteArray("msg")));
                }
            });
            // A new reply Messenger is made on each send, so each send opens a new session id,
            // which later "$client" int arguments take.
            client = message.replyTo.hashCode();
            say("client session " + client + " sent:" + show(data.getByteArray("msg")));
            new Messenger((IBinder) bound).send(message);
            return;
        }
        Method method = null;
        // An anonymous binder stub is called through its AIDL interface, another object through its public class.
        for (Class<?> type = bound.getClass(); method == null && type != null; type = type.getSuperclass()) {
            List<Class<?>> types = new ArrayList<>(Arrays.asList(type.getInterfaces()));
            types.add(0, type);
            for (Class<?> candidate : types) {
                if (method == null && java.lang.reflect.Modifier.isPublic(candidate.getModifiers())) {
                    method = find(candidate, name, json, false);
                }
            }
        }
        if (method == null) {
            // The message gives the name and arity that were looked for, e.g. "no method foo/2".
            throw new IllegalArgumentException("no method " + name + "/" + json.length() + " on " + bound);
        }
        say("returned: " + show(method.invoke(bound, args(method.getParameterTypes(), json))));
    }

    private static Method find(Class<?> owner, String name, JSONArray json) {
        return find(owner, name, json, true);
    }

    /**
     * Searches public methods, inherited ones included; with two overloads of the same arity,
     * whichever getMethods lists first is taken, and that order is not specified.
     */
    private static Method find(Class<?> owner, String name, JSONArray json, boolean required) {
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == json.length()) {
                return method;
            }
        }
        // Lets call go on to the next candidate type instead of failing.
        if (!required) {
            return null;
        }
        throw new IllegalArgumentException("no method " + name + "/" + json.length() + " on " + owner.getName());
    }

    /**
     * Arity was matched against the JSON, so a Context parameter still needs a placeholder entry
     * such as null; value replaces it with the app.
     */
    private Object[] args(Class<?>[] types, JSONArray json) throws Exception {
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = value(types[i], json.isNull(i) ? null : json.get(i));
        }
        return args;
    }

    /**
     * Converts a JSON value to a parameter; an interface parameter gets a callback that prints its calls, and a JSON
     * object for another class fills the public fields of a new instance; a Context parameter gets the app's.
     */
    private Object value(Class<?> type, Object json) throws Exception {
        // Checked before null, so a null placeholder still yields the application.
        if (type == Context.class) {
            return app;
        }
        if (json == null) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            // "$client" becomes the session id of the last send; any other non-number here fails
            // with ClassCastException.
            return "$client".equals(json) ? client : ((Number) json).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) json).longValue();
        }
        if (type == boolean.class) {
            return json;
        }
        // {"hex"} or {"bytes"} objects decode through bytes; any other value is its text in UTF-8,
        // so the number 12 becomes the two bytes of "12".
        if (type == byte[].class) {
            return json instanceof JSONObject ? bytes((JSONObject) json)
                : json.toString().getBytes(StandardCharsets.UTF_8);
        }
        // Converted through putExtras on a throwaway Intent, with an empty Bundle if the holder
        // has no extras.
        if (type == Bundle.class) {
            Intent holder = new Intent();
            putExtras(holder, (JSONObject) json);
            return holder.getExtras() == null ? new Bundle() : holder.getExtras();
        }
        // The JSON text is the label, so a parameter given as "cb=true" gets a proxy whose boolean
        // methods answer true.
        if (type.isInterface()) {
            return callback(type, json.toString(), null);
        }
        // Needs a public no-argument constructor, and each key must name a public field; values
        // are converted recursively by field type.
        if (json instanceof JSONObject && type != String.class) {
            Object object = type.getConstructor().newInstance();
            for (String key : iterable((JSONObject) json)) {
                java.lang.reflect.Field field = type.getField(key);
                field.set(object, value(field.getType(), ((JSONObject) json).get(key)));
            }
            return object;
        }
        // Strings pass as they are, and any other value becomes its toString text.
        return json instanceof String ? json : json.toString();
    }

    /**
     * A callback that prints its calls. It answers in turn from the answers given, else a boolean by its label's end
     * ("=true"); its binder hands it back to the app.
     */
    private Object callback(Class<?> type, String label, JSONArray answers) {
        // Answers are taken in order by the call counter; once they run out, a boolean method
        // answers by the label's text after its last "=", an int method answers 0, and the rest
        // answer null.
        Binder binder = new Binder();
        java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();
        Class<?>[] types = {type};
        Object callback = Proxy.newProxyInstance(type.getClassLoader(), types, (proxy, method, margs) -> {
            // Returning the shared binder lets the app hand the callback back through a Bundle or
            // an IPC argument.
            if (method.getName().equals("asBinder")) {
                return binder;
            }
            if (method.getDeclaringClass() == Object.class) {
                // equals is identity with the proxy; hashCode and toString go to the binder.
                return method.getName().equals("equals") ? proxy == margs[0] : method.invoke(binder, margs);
            }
            Class<?> back = method.getReturnType();
            // For example, answers [false,true] give false, then true, then the default; value
            // converts each answer to the method's return type.
            Object answer = answers != null && calls.get() < answers.length()
                ? value(back, answers.get(calls.getAndIncrement()))
                : back == boolean.class ? "true".equals(label.replaceAll(".*=", "")) : back == int.class ? 0 : null;
            say("callback " + label + "." + method.getName() + show(margs)
                + (back == void.class ? "" : " ->" + show(answer)));
            return answer;
        });
        // Attaching the proxy under the interface name makes queryLocalInterface with that name
        // return the proxy itself.
        binder.attachInterface((IInterface) callback, type.getName());
        return callback;
    }

    private static byte[] bytes(JSONObject json) throws Exception {
        if (json.has("hex")) {
            String hex = json.getString("hex");
            // Two hex digits per byte; a trailing odd digit is ignored because the length is
            // halved and floored.
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        // Without "hex", the text under "bytes" is used, and an object with neither throws
        // JSONException.
        return json.getString("bytes").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Extras from JSON: {"long": n}, {"int[]": [..]}, {"bytes": "text"}, {"hex": "0a1b"}, {"callback": INTERFACE,
     * "label": .., "answers": [..]}; other objects become Bundles.
     */
    private void putExtras(Intent intent, JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (String key : iterable(json)) {
            Object v = json.get(key);
            // Checks run in order, so an object with both "long" and "bytes" is stored as a long.
            if (v instanceof JSONObject && ((JSONObject) v).has("long")) {
                bundle.putLong(key, ((JSONObject) v).getLong("long"));
            } else if (v instanceof JSONObject && ((JSONObject) v).has("int[]")) {
                JSONArray array = ((JSONObject) v).getJSONArray("int[]");
                int[] ints = new int[array.length()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = array.getInt(i);
                }
                bundle.putIntArray(key, ints);
            } else if (v instanceof JSONObject && (((JSONObject) v).has("bytes") || ((JSONObject) v).has("hex"))) {
                bundle.putByteArray(key, bytes((JSONObject) v));
            } else if (v instanceof JSONObject && ((JSONObject) v).has("callback")) {
                JSONObject spec = (JSONObject) v;
                // The label defaults to the extra's key, and the answers are optional.
                bundle.putBinder(key, ((IInterface) callback(Class.forName(spec.getString("callback")),
                    spec.optString("label", key), spec.optJSONArray("answers"))).asBinder());
            } else if (v instanceof JSONObject) {
                Intent inner = new Intent();
                putExtras(inner, (JSONObject) v);
                bundle.putBundle(key, inner.getExtras() == null ? new Bundle() : inner.getExtras());
            } else if (v instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) v);
            } else if (v instanceof Number) {
                // Every other number is stored with intValue, so 3000000000 wraps to -1294967296;
                // larger values need {"long": n}.
                bundle.putInt(key, ((Number) v).intValue());
            } else {
                bundle.putString(key, v.toString());
            }
        }
        // Merged into any extras the intent already has.
        intent.putExtras(bundle);
    }

    private static Iterable<String> iterable(JSONObject json) {
        // Copies the keys, so the object can be walked with for-each while values are read.
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Takes the activity through create, start and postCreate before deciding whether to
        // resume it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create().start()
            .postCreate(null);
        // As Android does, an activity that finished while it started is not resumed.
        if (!controller.get().isFinishing()) {
            controller.resume().visible();
        }
        // Added even when finishing, so the next report prints its result and destroys it.
        activities.add(controller);
    }

    /** Lets the app run for a while, then prints what it sent out and starts what it asked Android to start. */
    private void settle(long millis) throws Exception {
        // Lasts at least 100 ms in 20 ms rounds: a real sleep lets other threads run, then the
        // main looper advances by 20 ms; settle(200) makes roughly ten rounds.
        long end = System.currentTimeMillis() + Math.max(millis, 100);
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Reported every round, so broadcasts and launches appear in the transcript
            // interleaved with callback lines as they happen.
            report();
            drawTop();
        } while (System.currentTimeMillis() < end);
    }

    private void report() throws Exception {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        while (broadcastsSeen < broadcasts.size()) {
            Intent sent = broadcasts.get(broadcastsSeen++);
            say("broadcast: " + sent.getAction() + show(sent.getExtras()));
        }
        Intent started;
        // Each started intent is consumed here, and explicit ones are launched at once, so an
        // activity started by another launches within the same settle.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() == null) {
                // An implicit intent (home, say) goes to another app: noted, nothing launched.
                say("activity started: " + started.getAction() + " " + started.getCategories());
                continue;
            }
            say("activity started: " + started.getComponent().getShortClassName() + show(started.getExtras()));
            launch(started);
        }
        // Iterates over a copy because finished controllers are removed; each finished one is
        // printed with its result code, then paused, stopped and destroyed.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                activities.remove(controller);
                say("activity finished: " + activity.getClass().getSimpleName() + " result="
                    + shadowOf(activity).getResultCode());
                controller.pause().stop().destroy();
            }
        }
    }

    /** Draws the top window as the screen would, so that drawable animations run and end. */
    private void drawTop() {
        // Does nothing until an activity exists, and draws only once the window has a non-zero
        // size.
        if (activities.isEmpty()) {
            return;
        }
        View root = top();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Both events are sent, because a dialog acts on back when the key comes up after a
            // tracked press.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (!activities.isEmpty()) {
            // With no showing dialog the newest activity handles back; with neither, nothing
            // happens.
            activities.get(activities.size() - 1).get().onBackPressed();
        }
    }

    /** The top window: the latest showing dialog, else the newest activity. */
    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        // Needs at least one activity when no dialog shows; otherwise the lookup fails with an
        // index error.
        return activities.get(activities.size() - 1).get().getWindow().getDecorView();
    }

    private View view(String name) {
        // Looks the name up as an app id first and then as a platform id; an identifier of 0 means
        // that package has no such name.
        String[] packages = {app.getPackageName(), "android"};
        for (String pkg : packages) {
            int id = app.getResources().getIdentifier(name, "id", pkg);
            View found = id == 0 ? null : top().findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no view " + name + " on screen");
    }

    private static View findByClass(View root, String simpleName) {
        // Depth-first in child order; a view matches when its class or any superclass has the
        // simple name, and null comes back when none does.
        for (Class<?> c = root.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName)) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByClass(((ViewGroup) root).getChildAt(i), simpleName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void showTexts(View root) {
        // A view that is not visible hides its whole subtree.
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            // Views without an id are shown as "-".
            String id = root.getId() > 0 ? app.getResources().getResourceEntryName(root.getId()) : "-";
            say("text " + id + ": " + ((TextView) root).getText());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                showTexts(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /**
     * Each result starts with a space so callers can append it directly; nested values are trimmed
     * inside Bundles and lists.
     */
    private static String show(Object value) {
        if (value instanceof Bundle) {
            StringBuilder text = new StringBuilder(" {");
            for (String key : ((Bundle) value).keySet()) {
                text.append(' ').append(key).append('=').append(show(((Bundle) value).get(key)).trim());
            }
            return text.append(" }").toString();
        }
        if (value instanceof byte[]) {
            String text = new String((byte[]) value, StandardCharsets.UTF_8);
            // Text of printable ASCII or letters is quoted; anything else is printed as the raw
            // bytes in hex, so a single zero byte shows as " hex:00".
            if (text.chars().allMatch(c -> c >= ' ' && c < 0x7f || Character.isLetter(c))) {
                return " \"" + text + "\"";
            }
            StringBuilder hex = new StringBuilder(" hex:");
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        // Other arrays, callback arguments included, are listed element by element.
        if (value != null && value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(show(Array.get(value, i)).trim());
            }
            return " " + items;
        }
        return " " + value;
    }

    private static String activityName(String name) {
        // A name containing a dot is taken as a full class name; a short one is looked up in the
        // manifest.
        return name.contains(".") ? name : fullName(name, ActivityInfo.class);
    }

    private static String serviceName(String name) {
        return name.contains(".") ? name : fullName(name, ServiceInfo.class);
    }

    private static String fullName(String simple, Class<?> kind) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
            List<android.content.pm.ComponentInfo> all = new ArrayList<>();
            all.addAll(Arrays.asList(info.activities));
            all.addAll(Arrays.asList(info.services));
            for (android.content.pm.ComponentInfo component : all) {
                // Activities and services are pooled but filtered by kind, and the first component
                // whose name ends in "." plus the short name is chosen.
                if (kind.isInstance(component) && component.name.endsWith("." + simple)) {
                    return component.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no " + simple + " in the manifest");
    }

    /**
     * Synchronized because the runner, the engine thread and callbacks all write; lines are
     * appended to -Dtranscript or target/transcript.txt, so an existing file keeps growing.
     */
    static synchronized void say(String line) {
        try {
            Files.write(Paths.get(System.getProperty("transcript", "target/transcript.txt")),
                (line + "\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.APPEND);
        } catch (java.io.IOException e) {
            // If the file cannot be written, the line goes to standard output instead.
            System.out.println(line);
        }
    }
}
