/*
 * Sends an action and a message to one listener in this process, one listener across processes, or
 * both, chosen by a target code. getInstance creates one shared instance lazily. Local delivery
 * runs later on a background HandlerThread that the first setLocalListener call creates, so that
 * call must come before any local dispatch; remote delivery runs at once on the caller's thread.
 */
package cn.uc.android.library.easyipc;

import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

public final class LocalMessageDispatcher {
    private static LocalMessageDispatcher sInstance;
    private Handler handler;
    public static LocalMessageDispatcher getInstance() {
        if (sInstance == null) {
            synchronized (LocalMessageDispatcher.class) {
                if (sInstance == null) {
                    sInstance = new LocalMessageDispatcher();
                }
            }
        }
        return sInstance;
    }

    public void dispatch(String action, Object message) {
        dispatch(action, message, 0);
    }

    /**
     * Target 0 reaches both sides, 1 only the local listener and 2 only the remote one; any other
     * value reaches neither. For example dispatch("a", m, 1) posts one local delivery and skips
     * the remote branch.
     */
    public void dispatch(String action, Object message, int target) {
        if (target == 1 ||  target == 0) { //0是两个都进行，1是本进程，2是跨进程
            if (null != mLocalMessageListener) {
                try {
                    // The listener sees the message on the handler thread after this method
                    // returns, and one looper keeps messages in posting order.
                    handler.post(() -> dispatchLocal(action, message));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (target == 2 ||  target == 0) { //0是两个都进行，1是本进程，2是跨进程
            if (null != mRemoteMessageListener) {
                try {
                    mRemoteMessageListener.onMessage(new IPCArgs(action, message));
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                    // The other process is gone, so the listener is cleared and later remote
                    // dispatches are skipped until setRemoteListener is called again; other
                    // RemoteExceptions keep it.
                    mRemoteMessageListener = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void dispatchLocal(String action, Object message) {
        mLocalMessageListener.onMessage(action, message);
    }

    /*******************************************************************************************************************
     * 跨进程消息
     ******************************************************************************************************************/

    private RemoteMessageListener mRemoteMessageListener;

    public void setRemoteListener(RemoteMessageListener remoteListener) {
        this.mRemoteMessageListener = remoteListener;
    }

    public interface RemoteMessageListener {
        void onMessage(IPCArgs args) throws RemoteException;
    }

    /*******************************************************************************************************************
     * 本地监听
     ******************************************************************************************************************/

    private LocalMessageListener mLocalMessageListener;

    public void setLocalListener(LocalMessageListener localListener) {
        // The thread and handler are built once; later calls only replace the listener.
        if (null == handler) {
            HandlerThread handlerThread = new HandlerThread("LocalMessageDispatcher");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        this.mLocalMessageListener = localListener;
    }

    public interface LocalMessageListener {
        void onMessage(String action, Object message);
    }
}
