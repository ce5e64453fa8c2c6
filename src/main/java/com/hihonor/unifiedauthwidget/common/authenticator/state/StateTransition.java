/*
 * Defines two transition tables, one for an authenticator's lifecycle and one for a request's, and
 * checks and applies moves against them. The static block fills both maps through addTransition
 * when the class loads. transit looks up the State's current name and, if the target is listed,
 * writes the target into that same State object. A move to the state already held always succeeds
 * without consulting the table.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.state;

import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 状态转换引擎
 */
public class StateTransition implements AuthenticatorConstant {
    /**
     * Maps each authenticator state name to the set of names it may move to directly.
     */
    public static final Map<String, HashSet<String>> AUTHENTICATOR_MACHINE = new HashMap<>();

    /**
     * Request lifecycle table, keyed and used the same way as AUTHENTICATOR_MACHINE.
     */
    public static final Map<String, HashSet<String>> REQUEST_MACHINE = new HashMap<>();

    static {
        // Example: from "idle" only "cancelling" or "authenticating" are allowed, so idle to
        // "authenticated" returns false and leaves the state unchanged.
        addTransition(AUTHENTICATOR_MACHINE, "no_init", new String[]{"idle"});
        addTransition(AUTHENTICATOR_MACHINE, "idle", new String[]{"cancelling", "authenticating"});
        addTransition(AUTHENTICATOR_MACHINE, "authenticating", new String[]{"cancelling", "authenticated",
            "lockout", "canceled"});
        addTransition(AUTHENTICATOR_MACHINE, "authenticated", new String[]{"idle", "lockout",
            "authenticating"});
        addTransition(AUTHENTICATOR_MACHINE, "cancelling", new String[]{"canceled"});
        addTransition(AUTHENTICATOR_MACHINE, "canceled",
            new String[]{"authenticating", "idle", "no_init"});
        addTransition(AUTHENTICATOR_MACHINE, "lockout", new String[]{"idle", "authenticating",
            "no_init"});

        addTransition(REQUEST_MACHINE, "init",
            new String[]{"wait", "running", "canceled"});
        addTransition(REQUEST_MACHINE, "running",
            new String[]{"finished", "canceled"});
        addTransition(REQUEST_MACHINE, "wait", new String[]{"running", "canceled"});
        // "canceled" lists itself, although transit already accepts same-state moves before it
        // reads the table.
        addTransition(REQUEST_MACHINE, "canceled", new String[]{"canceled"});
        addTransition(REQUEST_MACHINE, "finished", new String[]{"canceled"});
    }

    /**
     * Merges into any existing set instead of replacing it, so repeated calls for one start state
     * add up their targets; the HashSet drops duplicates.
     */
    public static void addTransition(Map<String, HashSet<String>> machine, String start, String[] states) {
        HashSet<String> statusSet = machine.get(start);
        if (null == statusSet) {
            statusSet = new HashSet<>(states.length);
            machine.put(start, statusSet);
        }
        for (int i = 0; i < states.length; i += 1) {
            statusSet.add(states[i]);
        }
    }

    /**
     * Returns false and leaves the state untouched when the current name has no entry (e.g.
     * "no_init" in REQUEST_MACHINE) or the target is not listed for it.
     */
    public static boolean transit(Map<String, HashSet<String>> machine, State state, String tartgetState) {
        // Same-state requests succeed even for names that are not in the table at all.
        if (state.getStateName().equals(tartgetState)) {
            return true;
        }

        HashSet<String> statusSet = machine.get(state.getStateName());
        if (null != statusSet && statusSet.contains(tartgetState)) {
            state.setStateName(tartgetState);
            return true;
        }

        return false;
    }

    public static boolean transitAuthenticatorState(State state, String targetState) {
        return transit(AUTHENTICATOR_MACHINE, state, targetState);
    }

    public static boolean transitRequestState(State state, String targetState) {
        return transit(REQUEST_MACHINE, state, targetState);
    }
}
