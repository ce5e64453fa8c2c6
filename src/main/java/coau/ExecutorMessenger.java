package coau;

import android.os.Bundle;

import com.hihonor.coauthservice.pool.IExecutorMessenger;

/**
 * Handed to an executor when it connects; the executor sends its results and data back through it to the pool.
 */
public class ExecutorMessenger extends IExecutorMessenger.Stub {
    public final String eid;

    public ExecutorMessenger(String eid) {
        this.eid = eid;
    }

    @Override
    public int sendResult(long session, int srcType, int errCode, Bundle exToData) {
        LogUtil.info("ExecutorManager", "sendResult from " + eid);
        return ExecutorDispatch.executeSendResult(session, srcType, errCode, exToData);
    }

    @Override
    public int sendData(long session, long transNum, int srcType, int dstType, Bundle exToData) {
        LogUtil.info("ExecutorManager", "sendData from " + eid);
        return ExecutorDispatch.executeOrSendData(session, transNum, srcType, dstType, exToData);
    }
}
