package com.hihonor.coauthservice.pool;

import android.os.Bundle;
import com.hihonor.coauthservice.pool.IExecutorMessenger;

/**
 * An executor's side of the resource pool: the pool calls it to run operations.
 */
interface IExecutorProcessor {
    void onMessengerReady(IExecutorMessenger messenger);

    int prepareExecute(long opId, in byte[] execProp, in Bundle opOptions);

    int beginExecute(long srcOpId, in byte[] dstExecProp, in Bundle parameters);

    int endExecute(long opId, in Bundle results);

    int receiveData(long srcOpId, long oppositeOpId, int partnerExecutorType, int level, in Bundle messages);

    int setProperty(in Bundle props);

    Bundle getProperty(in Bundle parameters);
}
