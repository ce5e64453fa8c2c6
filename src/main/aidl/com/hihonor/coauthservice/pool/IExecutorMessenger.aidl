package com.hihonor.coauthservice.pool;

import android.os.Bundle;

/**
 * Handed to an executor through IExecutorProcessor.onMessengerReady: the executor sends its
 * results and data back to the resource pool through it.
 */
interface IExecutorMessenger {
    int sendResult(long session, int srcType, int errCode, in Bundle exToData);

    int sendData(long session, long transNum, int srcType, int dstType, in Bundle exToData);
}
