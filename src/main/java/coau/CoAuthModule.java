/*
 * Prepares the module once per process by copying a bundled model file from the app's assets into
 * its private files directory and then loading the coauth_schedule native library. A synchronized
 * static flag makes later calls return early. I/O and link errors are logged rather than thrown.
 */
package coau;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CoAuth module init  class
 */
public class CoAuthModule {
    private static final String TAG = "CoAuthModule";

    public static boolean initialized = false;

    public static void copyModelFromAssets(Context context) {
        if (context == null) {
            LogUtil.error(TAG, "copyAssetsFile2Phone input context is null");
            return;
        }

        String desPath = context.getFilesDir().getPath() + File.separator + "81eb5966-d92c-44f0-9e81-c5a9f1d83182.sec";
        LogUtil.debug(TAG, "desPath is " + desPath);
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open("81eb5966-d92c-44f0-9e81-c5a9f1d83182.sec");
            File file = new File(desPath);
            // An existing copy is removed first; a failed delete is only logged, and the
            // FileOutputStream opened below still overwrites the file.
            if (file.exists()) {
                boolean isDeleted = file.delete();
                if (!isDeleted) {
                    LogUtil.error(TAG, "delete file fail");
                }
            }
            fos = new FileOutputStream(file);

            // The buffer is sized from available() and filled by one read. Whatever count that
            // read returns is written, and a -1 result writes nothing, leaving an empty file.
            byte[] buffer = new byte[is.available()];
            int lenght = is.read(buffer);
            if (lenght != -1) {
                fos.write(buffer, 0, lenght);
            }
        } catch (IOException e) {
            LogUtil.error(TAG, "copyAssetsFile2Phone create file error");
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ie) {
                LogUtil.error(TAG, "copyAssetsFile2Phone refresh buffer error");
            }
        }
    }

    /**
     * init CoAuthModule
     *
     * @param context context for CoAuthModule
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            LogUtil.debug(TAG, "CoAuthModule already inited");
            return;
        }

        // A null context makes the copy return early, but the library load below still runs.
        copyModelFromAssets(context);

        try {
            System.loadLibrary("coauth_schedule");
        } catch (UnsatisfiedLinkError | SecurityException error) {
            LogUtil.debug(TAG, "loadLibrary coauth_schedule error:" + error.getMessage());
        }

        // The flag is set even when the copy or the library load failed, so a failed init is not
        // retried.
        initialized = true;
    }
}
