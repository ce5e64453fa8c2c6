/*
 * Routes authentication requests to the resource executors held in ResourcePool and turns executor
 * replies into messages for the native resource pool. The inbound methods (begin, prepare, receive
 * data, end, set and get property) check their arguments, pack the request fields into a Bundle
 * under fixed keys, and look up the executor by the Base64 text of the executor id. A missing
 * executor yields -803, or an empty array for getProperty. The outbound methods executeSendResult
 * and executeOrSendData read such Bundles back into AuthEndMessage or AuthProcessMessage objects
 * and hand them to CoAuthResPoolLibUtil. Large data crosses through shared memory in both
 * directions, described by the "fileDescriptor" and "bigDataSize" keys.
 */
package coau;

import android.os.Bundle;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;

import com.hihonor.android.coauth.pool.helper.AuthAttributes;
import com.hihonor.android.coauth.pool.types.AuthAttributeType;
import com.hihonor.coauthservice.coauthrespool.model.AuthBeginMessage;
import com.hihonor.coauthservice.coauthrespool.model.AuthEndMessage;
import com.hihonor.coauthservice.coauthrespool.model.AuthProcessMessage;
import com.hihonor.coauthservice.coauthrespool.utils.CoAuthResPoolLibUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public class ExecutorDispatch {

    /**
     * Returns the executor's beginExecute result, or -803 when eid or para is null or no executor
     * is registered under the encoded id.
     */
    public static int beginExecute(byte[] eid, AuthBeginMessage para) {
        LogUtil.info("ExecutorManager", "ExecutorManager beginExecute start");
        if (eid == null || para == null) {
            LogUtil.error("ExecutorManager", "beginExecute: param is null");
            return -803;
        }

        Bundle bundle = new Bundle();
        // dstType is always put; each byte-array field is added only when it is non-null, so the
        // executor must treat an absent key as missing data.
        bundle.putInt("dstType", para.getDstType());
        if (para.getPackageName() != null) {
            bundle.putByteArray("packageName", para.getPackageName());
        }
        if (para.getGroupId() != null) {
            bundle.putByteArray("groupId", para.getGroupId());
        }
        if (para.getPara() != null) {
            bundle.putByteArray("msgData", para.getPara());
        }
        if (para.getTemplateId() != null) {
            bundle.putByteArray("templateId", para.getTemplateId());
        }

        LogUtil.info("ExecutorManager", "hit prepareExecute and executorId is " + Base64.encodeToString(eid, Base64.DEFAULT));
        // Base64.DEFAULT ends the encoded text with a line break, so the pool key only matches
        // entries stored under text encoded the same way.
        return ResourcePool.get(Base64.encodeToString(eid, Base64.DEFAULT)).map(resourceExecutor -> {
            LogUtil.info("ExecutorManager", "ExecutorManager beginExecute getResourceExecutor and execute");
            return resourceExecutor.beginExecute(para.getSession(), para.getPublicKey(), bundle);
        }).orElseGet(() -> {
            LogUtil.error("ExecutorManager", "beginExecute callback is not present, eid is " + Base64.encodeToString(eid, Base64.DEFAULT));
            return -803;
        });
    }

    /**
     * Uses the same bundle layout, lookup and -803 cases as beginExecute, but calls prepareExecute
     * on the executor.
     */
    public static int prepareExecute(byte[] eid, AuthBeginMessage para) {
        LogUtil.info("ExecutorManager", "prepareExecute start");
        if (eid == null || para == null) {
            LogUtil.error("ExecutorManager", "prepareExecute: param is null");
            return -803;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("dstType", para.getDstType());
        if (para.getPackageName() != null) {
            bundle.putByteArray("packageName", para.getPackageName());
        }
        if (para.getGroupId() != null) {
            bundle.putByteArray("groupId", para.getGroupId());
        }
        if (para.getPara() != null) {
            bundle.putByteArray("msgData", para.getPara());
        }
        if (para.getTemplateId() != null) {
            bundle.putByteArray("templateId", para.getTemplateId());
        }

        LogUtil.info("ExecutorManager", "hit prepareExecute and executorId is " + Base64.encodeToString(eid, Base64.DEFAULT));
        return ResourcePool.get(Base64.encodeToString(eid, Base64.DEFAULT)).map(resourceExecutor -> {
            LogUtil.info("ExecutorManager", "prepare Execute ");
            return resourceExecutor.prepareExecute(para.getSession(), para.getPublicKey(), bundle);
        }).orElseGet(() -> {
            LogUtil.error("ExecutorManager", "beginExecute callback is not present, eid is " + Base64.encodeToString(eid, Base64.DEFAULT));
            return -803;
        });
    }

    /**
     * Returns the executor's receiveData result, or -803 for null arguments or an unknown
     * executor. It returns -1 when building the shared-memory copy fails, because retCode then
     * keeps its initial value.
     */
    public static int executorRecvData(byte[] eid, AuthProcessMessage para) {
        LogUtil.info("ExecutorManager", "ExecutorManager executorRecvData start");
        if (eid == null || para == null) {
            LogUtil.error("ExecutorManager", "executorRecvData: param is null");
            return -803;
        }

        Bundle bundle = new Bundle();
        int retCode = -1;
        OutputStream outputStream = null;
        MemoryFile memoryFile = null;
        try {
            byte[] paraData = para.getData();
            // Large payloads are passed through shared memory instead of the bundle
            if (Objects.isNull(paraData) || paraData.length < 204800) {
                bundle.putByteArray("data", para.getData());
            } else {
                memoryFile = new MemoryFile(null, paraData.length);
                outputStream = memoryFile.getOutputStream();
                outputStream.write(paraData);
                // The descriptor getter is called by reflection. A missing method or a failed call
                // lands in the catch below and leaves retCode at -1.
                Class<?> clazz = MemoryFile.class;
                Method method = clazz.getDeclaredMethod("getFileDescriptor");
                Object obj = method.invoke(memoryFile);
                if (!(obj instanceof FileDescriptor)) {
                    throw new IOException("executorRecvData: obj is not instance of FileDescriptor");
                }
                // dup gives the bundle its own descriptor, so closing the MemoryFile in finally
                // does not close the one being sent.
                ParcelFileDescriptor wrap = ParcelFileDescriptor.dup((FileDescriptor) obj);
                bundle.putParcelable("fileDescriptor", wrap);
                bundle.putInt("bigDataSize", paraData.length);
            }
            // "sign" is put on both paths; executeOrSendData reads it back from the same key.
            bundle.putByteArray("sign", para.getSign());
            retCode = ResourcePool.get(Base64.encodeToString(eid, Base64.DEFAULT)).map(resourceExecutor ->
                resourceExecutor.receiveData(para.getSession(), para.getTransNum(), para.getSrcType(), para.getDstType(), bundle)
            ).orElseGet(() -> {
                LogUtil.error("ExecutorManager", "callback is not present, eid is " + Base64.encodeToString(eid, Base64.DEFAULT));
                return -803;
            });
        } catch (IOException | InvocationTargetException | NoSuchMethodException | IllegalAccessException ioe) {
            LogUtil.error("ExecutorManager", "executorRecvData: write memory file failure.");
        } finally {
            // The stream and the memory file are released whether or not the executor call ran. A
            // close failure is only logged and does not change retCode.
            if (!Objects.isNull(outputStream)) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    LogUtil.error("ExecutorManager", "executor executorInfo.RecvData: close outputStream failed.");
                }
            }
            if (memoryFile != null) {
                memoryFile.close();
            }
        }
        return retCode;
    }

    /**
     * Passes the session with an empty bundle; only a null eid or an unknown executor gives -803.
     */
    public static int endExecute(byte[] eid, long session) {
        LogUtil.info("ExecutorManager", "ExecutorManager endExecute start");
        if (eid == null) {
            LogUtil.error("ExecutorManager", "endExecute: param is null");
            return -803;
        }

        Bundle bundle = new Bundle();

        return ResourcePool.get(Base64.encodeToString(eid, Base64.DEFAULT)).map(resourceExecutor -> {
            LogUtil.info("ExecutorManager", "getResourceExecutor and execute");
            return resourceExecutor.endExecute(session, bundle);
        }).orElseGet(() -> {
            LogUtil.error("ExecutorManager", "endExecute callback is not present, eid is " + Base64.encodeToString(eid, Base64.DEFAULT));
            return -803;
        });
    }

    /**
     * All three arrays are required: data travels under "msgData" and value under "value".
     */
    public static int setProperty(byte[] eid, byte[] data, byte[] value) {
        LogUtil.info("ExecutorManager", "ExecutorManager setProperty start");
        if (eid == null || data == null || value == null) {
            LogUtil.error("ExecutorManager", "setProperty: param is null");
            return -803;
        }

        Bundle bundle = new Bundle();
        bundle.putByteArray("msgData", data);
        bundle.putByteArray("value", value);

        return ResourcePool.get(Base64.encodeToString(eid, Base64.DEFAULT)).map(resourceExecutor -> {
            LogUtil.info("ExecutorManager", "ExecutorManager setProperty getResourceExecutor and execute");
            return resourceExecutor.setProperty(bundle);
        }).orElseGet(() -> {
            LogUtil.error("ExecutorManager", "setProperty callback is not present, eid is " + Base64.encodeToString(eid, Base64.DEFAULT));
            return -803;
        });
    }

    /**
     * Never returns null. Null arguments, an unknown executor, a null reply bundle, a missing or
     * null "msgData" entry and a failed array read each give an empty array.
     */
    public static byte[] getProperty(byte[] eid, byte[] data) {
        LogUtil.info("ExecutorManager", "ExecutorManager getProperty start");
        if (eid == null || data == null) {
            LogUtil.error("ExecutorManager", "getProperty: param is null");
            return new byte[0];
        }

        Bundle bundle = new Bundle();
        bundle.putByteArray("msgData", data);

        return ResourcePool.get(Base64.encodeToString(eid, Base64.DEFAULT)).map(resourceExecutor -> {
            LogUtil.info("ExecutorManager", "ExecutorManager getProperty getResourceExecutor and execute");
            Bundle resultData = resourceExecutor.getProperty(bundle);
            if (resultData == null) {
                return new byte[0];
            }

            try {
                if (resultData.containsKey("msgData")
                        && resultData.getByteArray("msgData") != null) {
                    return resultData.getByteArray("msgData");
                }
                return new byte[0];
            } catch (ArrayIndexOutOfBoundsException e) {
                LogUtil.error("ExecutorManager", "fromBundle: exception when getting byte array from bundle");
            }
            return new byte[0];
        }).orElseGet(() -> {
            LogUtil.error("ExecutorManager", "getProperty callback is not present, eid is " + Base64.encodeToString(eid, Base64.DEFAULT));
            return new byte[0];
        });
    }

    /**
     * Sends the session, source type and errCode together with the optional TLV from "msgData".
     * Returns -1 for a null bundle or an unreadable array, otherwise the native wrapper's result.
     */
    public static int executeSendResult(long session, int srcType, int errCode, Bundle exToData) {
        AuthEndMessage endData = new AuthEndMessage();
        endData.setSession(session);
        endData.setSrcType(srcType);
        endData.setResultCode(errCode);

        // The message is built before this check, but nothing is sent when the bundle is null.
        if (exToData == null) {
            LogUtil.error("ExecutorManager", "executeSendResult: params is null");
            return -1;
        }
        try {
            if (exToData.containsKey("msgData")) {
                endData.setTlv(exToData.getByteArray("msgData"));
                // The remaining count is read from the TLV only when errCode is -1; for any other
                // code it keeps its AuthEndMessage default.
                if (errCode == -1) {
                    endData.setRemainCount(AuthAttributes.getTlvfromBundle(exToData)
                            .getIntValue(AuthAttributeType.AUTH_REMAIN_COUNT));
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtil.error("ExecutorManager", "fromBundle: exception when getting byte array from bundle");
            return -1;
        }
        LogUtil.info("ExecutorManager", "executeSendResult: authRemainCount = " + endData.getRemainCount());
        return CoAuthResPoolLibUtil.executorSendResultWrapper(endData);
    }

    /**
     * Works in reverse of executorRecvData: it rebuilds an AuthProcessMessage from a bundle laid
     * out the same way and passes it on, returning -1 on any read failure.
     */
    public static int executeOrSendData(long session, long transNum, int srcType, int dstType, Bundle exToData) {
        if (exToData == null) {
            LogUtil.error("ExecutorManager", "executeOrSendData: params is null");
            return -1;
        }
        AuthProcessMessage processData = new AuthProcessMessage();
        processData.setSession(session);
        processData.setTransNum(transNum);
        processData.setSrcType(srcType);
        processData.setDstType(dstType);
        FileDescriptor fd = null;
        FileInputStream inputStream = null;
        try {
            // Both keys must be present to take the shared-memory path; otherwise the inline
            // "data" array is used, and it may be null.
            if (exToData.containsKey("fileDescriptor")
                    && exToData.containsKey("bigDataSize")) {
                ParcelFileDescriptor wrap = exToData.getParcelable("fileDescriptor");
                if (wrap == null) {
                    LogUtil.error("ExecutorManager", "executeOrSendData: ParcelFileDescriptor is null");
                    throw new IOException("ParcelFileDescriptor is null");
                }
                fd = wrap.getFileDescriptor();
                // A duplicated descriptor shares its file offset, so rewinding to 0 keeps the read
                // from starting where an earlier write or read stopped.
                Os.lseek(fd, 0, OsConstants.SEEK_SET);
                inputStream = new FileInputStream(fd);
                int size = exToData.getInt("bigDataSize");
                if (size < 0) {
                    LogUtil.error("ExecutorManager", "executeOrSendData: invalid big data size");
                    throw new IOException("invalid big data size");
                }
                // A size of 0 gives an empty array, and read then returns 0, which matches; a
                // negative size was rejected just above.
                byte[] data = new byte[size];
                // One read call must return every byte. A short read, such as 4096 out of 300000
                // bytes, is treated as an error and is not retried.
                int ret = inputStream.read(data);
                LogUtil.info("ExecutorManager", "executeOrSendData: size = " + size + ", read ret = " + ret);
                if (ret != size) {
                    LogUtil.error("ExecutorManager", "executeOrSendData: read big data error: ret != size");
                    throw new IOException("read big data error: ret != size");
                } else {
                    processData.setData(data);
                }
            } else {
                LogUtil.info("ExecutorManager", "executeOrSendData: message.setData");
                processData.setData(exToData.getByteArray("data"));
            }
            // "sign" is read the same way on both paths and may be absent.
            processData.setSign(exToData.getByteArray("sign"));
        } catch (ArrayIndexOutOfBoundsException | IOException | ErrnoException e) {
            LogUtil.error("ExecutorManager", "executeOrSendData: Exception");
            return -1;
        } finally {
            // A failure to close the stream is only logged and does not change the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.error("ExecutorManager", "executeOrSendData: close inputStream failed");
                }
            }
        }
        return CoAuthResPoolLibUtil.executorSendDataWrapper(processData);
    }
}
