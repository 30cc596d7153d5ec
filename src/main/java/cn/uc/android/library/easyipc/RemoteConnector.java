/*
 * Lets a client call objects registered in a RemoteService as if they were local. createProxy
 * returns a dynamic proxy that turns every method call into an IpcMethod sent through a bound
 * IPCRemoteCall: void methods as one-way dispatches, others as blocking calls whose first returned
 * value is the result. Binding is lazy and guarded by one lock shared by invoke, bindIfNeeded and
 * the ServiceConnection callbacks. Calls made before the service is bound wait in pendingCalls and
 * are replayed as dispatches once it connects. Messages pushed back through the registered
 * IPCMessageCallback feed resultSubject, and subscribeCallback filters them by key.
 */
package cn.uc.android.library.easyipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import cn.uc.android.library.easyipc.util.PrimitiveDefaults;
import cn.uc.android.library.easylog.Logger;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.processors.PublishProcessor;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * 远程服务连接器.
 * 
 */
public class RemoteConnector {
    private static final String TAG = RemoteConnector.class.getName();


    private final Context context;
    private final Class<? extends RemoteService> serviceClass;// 服务的实现类对象
    private final boolean reconnectOnDisconnect;// 当远程服务断掉时是否重连

    private ServiceConnection connection; // 远程服务连接工具
    private IPCRemoteCall remoteService; // aidl生成的java类
    private final List<IpcMethod> pendingCalls = new ArrayList<>();// 接口方法缓存，以便当onServiceConnected的时候可以直接dispatch
    private boolean connecting; // 标记服务是否处于正在连接的状态
    private final Object lock = new Object(); // 绑定服务和远程服务的锁

    private final Observable<IPCArgs> resultObservable; // 远程回传消息的数据源
    private final PublishProcessor<IPCArgs> resultSubject; // 接收远程回传的消息


    public RemoteConnector(final Context context, final Class<? extends RemoteService> serviceClass, boolean reconnectOnDisconnect) {
        if (context == null || serviceClass == null) {
            throw new IllegalArgumentException("unexpected args: " + context + ", " + serviceClass);
        }

        // 上下文、使用的远程服务、是否断线重连
        this.context = context.getApplicationContext();
        this.serviceClass = serviceClass;
        this.reconnectOnDisconnect = reconnectOnDisconnect;

        // 事件消息流，数据源
        this.resultSubject = PublishProcessor.create();
        // Subscribers attach through this Observable; the processor keeps no history, so only
        // messages that arrive after subscribing are delivered.
        this.resultObservable = Observable.fromPublisher(resultSubject);

        // Starts binding at construction without waiting, so the constructing thread is never
        // blocked; the first calls may still find the service unbound.
        bindIfNeeded(true);
    }

    public RemoteConnector(final Context context, final Class<? extends RemoteService> serviceClass) {
        this(context, serviceClass, false);
    }

    /**
     * 创建远程实现接口类的代理
     *
     */
    @SuppressWarnings("unchecked")
    public <T> T createProxy(final Class<T> interfaceClass) {
        // Proxy.newProxyInstance accepts only interfaces, so a class is rejected early with a
        // clearer message.
        if (!interfaceClass.isInterface()) {
            throw new IllegalArgumentException("interfaceClass is not the Class of an interface");
        }
        // 使用回调进行实现
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                new Class[] { interfaceClass }, (proxy, method, args) -> invokeRemote(interfaceClass, proxy, method, args));
    }

    /**
     * 通过远程服务调用接口方法，基本类型的返回值为空时返回默认值
     *
     */

    private Object invokeRemote(Class interfaceClass, Object object, Method method, Object[] args) {
        // 生成使用的接口方法类，该对象结构存储：接口名字、方法名字、方法参数
        final IpcMethod ipc = new IpcMethod(interfaceClass.getName(), method.getName(), args);
        final Class retType = method.getReturnType();

        // 本次是否是一个异步方法
        final boolean isAsync = retType == void.class;
        // Only void methods go through dispatch; every non-void method, even one returning an
        // object, is sent with call and blocks.
        final Object ret = invoke(ipc, isAsync);
        // Example: an int method called before the service is bound gets null from invoke, so the
        // PrimitiveDefaults value for int is returned, since a proxy returning null for a
        // primitive type would throw NullPointerException.
        if (ret == null && retType.isPrimitive() && retType != void.class) {
            return PrimitiveDefaults.defaultValueOf(retType);
        }
        return ret;
    }


    // -------------------- 公开方法 --------------------

    /**
     * 订阅事件返回
     */
    public <DataType> Disposable subscribeCallback(final String key, final Callback<DataType> callback) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        // Each subscription gets its own filter; the returned Disposable must be disposed to stop
        // deliveries to the callback.
        return resultObservable
                // 只保留key相匹配的消息
                .filter((Predicate<IPCArgs>) args -> keyMatches(key, args))
                // 把匹配的消息回调给callback
                .subscribe(args -> deliverResult(callback, args));
    }

    private static boolean keyMatches(final String key, final IPCArgs args) {
        return args.getKey().equals(key);
    }

    /**
     * Only the first value of a message reaches the callback; an empty message delivers null and
     * any further values are dropped.
     */
    private static void deliverResult(Callback callback, final IPCArgs args) {
        if (args.getArgs().size() == 0) {
            callback.onCallback(null);
        } else {
            callback.onCallback(args.getArgs().get(0));
        }
    }

    /**
     * 保证连接上了远程服务
     */
    public void ensureConnected() {
        // 与调用方法时一样加锁，避免两个线程同时绑定服务
        synchronized (lock) {
            // The argument is true off the main thread and false on it, and waitForConnection
            // waits in neither case, so this only starts a bind when needed and returns at once.
            bindIfNeeded(Looper.myLooper() != Looper.getMainLooper());
        }
    }

    /**
     * 调用远程方法
     *
     * @param  asyncRequired：是否异步调用;如果此值为true，则以dispatch发起调用，返回null；
     *                       如果此值为false,则以call发起调用并返回结果，服务未连接时返回null。
     * @return Object：返回远程方法调用的结果，如果远程方法是异步的则返回null
     */
    private Object invoke(final IpcMethod ipc, boolean asyncRequired) {
        if (context == null || serviceClass == null) {
            throw new IllegalStateException("remember to call init() first");
        }
        // 加锁进行操作，和服务连接断开操作互斥
        synchronized (lock) {
            // 当远程服务连接上后
            if (bindIfNeeded(asyncRequired)) {
                // 如果在true的情况下,其实是执行了dispatch方法，如果在false的情况下，执行的是call方法
                final IPCArgs ret = sendCall(ipc, asyncRequired);
                // The service wraps a non-void result as the single value of an IPCArgs, so the
                // first element is the return value; dispatches return null here.
                if (ret != null && ret.getArgs().size() > 0) {
                    return ret.getArgs().get(0);
                }
            } else {
                // 非异步调用在未连接上服务时往往会返回空
                if (!asyncRequired) {
                    Log.w(TAG, "!!! Calling synchronous method before service is bound: " + ipc.getMethodName()
                            + ", default value will be returned. Call this method from background threads to have it truly synchronized.");
                }
                // Queued calls are later replayed as dispatches, so a synchronous call made now
                // still runs remotely, but its result is lost and null is returned.
                pendingCalls.add(ipc);
            }
            return null;
        }
    }

    /**
     * 如果未连接上远程服务，则会进行服务绑定。具体的调用在ServiceConnection的onServiceConnected方法中
     *
     * @param  async 是否异步调用，非异步调用在工作线程中会等待连接完成
     */
    private boolean bindIfNeeded(boolean async) {
        // Fast path: once connected, no binding or waiting happens.
        if (remoteService != null) {
            return true;
        }

        // Waits out a bind that another thread already started, so only one bindService is in
        // progress at a time.
        waitForConnection(async);
        // 再次判断可以避免重建连接
        if (connecting) {
            return false; // 仍在连接中
        } else if (remoteService != null) {
            return true; // another thread already binded the service, cool
        }
        // 标记为正在连接
        connecting = true;

        // 创建连接桥梁类对象
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service) {
                Logger.info("Remote service connected: %s", className);
                synchronized (lock) {
                    // Set under the lock so invoke never sees a half-finished connection;
                    // notifyAll below then wakes worker threads blocked in waitForConnection.
                    remoteService = IPCRemoteCall.Stub.asInterface(service);
                    connecting = false;
                    registerCallbackListener();
                    lock.notifyAll(); // notify anyone who is waiting
                    // Replayed while still holding the lock, so no new invoke can send or queue a
                    // call in between and change the order.
                    flushPendingCalls();
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                Logger.info("Remote service disconnected: %s", className);
                synchronized (lock) {
                    remoteService = null;
                    connection = null;
                    connecting = false;
                    lock.notifyAll(); // notify anyone who is waiting
                    try {
                        // Any exception from unbinding is ignored, so disconnect handling always
                        // reaches the reconnect step.
                        context.unbindService(this);
                    } catch (final Exception e) {
                        // ignore
                    }
                    // ServiceConnection callbacks arrive on the main thread, so this starts a new
                    // bind without waiting for it.
                    if (reconnectOnDisconnect) {
                        // ensure the service is running
                        ensureConnected();
                    }
                }
            }
        };

        // 连接远程服务；系统拒绝绑定时不再处于连接状态，下次调用重新绑定
        if (!context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE)) {
            connecting = false;
            return false;
        }

        // 等待连接成功
        waitForConnection(async);

        // True only if the connection arrived during the wait; async callers and the main thread
        // usually get false, and their call is queued.
        return remoteService != null;
    }

    /**
     * 等待连接成功
     */
    private void waitForConnection(boolean async) {
        // 只在工作线程的非异步调用中等待，主线程不阻塞
        if (!async && Looper.myLooper() != Looper.getMainLooper()) {
            synchronized (lock) {
                // Checked once, not in a loop: any notifyAll, including one from a disconnect,
                // ends the wait, and the caller then rechecks remoteService.
                if (remoteService == null && connecting) {
                    try {
                        // wait releases the lock, which lets onServiceConnected take it and
                        // notify; the main thread never waits here because that callback runs on
                        // it and would never arrive.
                        lock.wait();
                    } catch (final InterruptedException e) {
                        // An interrupt ends the wait early; the caller then finds remoteService
                        // still null and queues its call.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 播放pendingCalls数组中的方法列表，以非同步调用发起call
     *
     */
    private void flushPendingCalls() {
        for (final IpcMethod ipc : pendingCalls) {
            sendCall(ipc, true);
        }
        // Cleared after the loop, so every queued call is sent once; a failed dispatch is only
        // logged.
        pendingCalls.clear();
    }

    /**
     * Any RemoteException, such as a dead service process, is printed and gives a null result,
     * which callers handle the same as having no result.
     */
    private IPCArgs sendCall(final IpcMethod ipc, boolean async) {
        try {
            if (!async) {
                return remoteService.call(ipc);
            } else {
                remoteService.dispatch(ipc);
            }
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void registerCallbackListener() {
        try {
            remoteService.registerCallback(new IPCMessageCallback.Stub() {
                @Override
                public void onMessage(final IPCArgs args) {
                    // Runs on a binder thread of this process, and subscribers are called on that
                    // thread unless they switch schedulers.
                    resultSubject.onNext(args);
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
