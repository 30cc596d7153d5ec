/*
 * Base service that runs IpcMethod requests arriving through the IPCRemoteCall binder on
 * registered objects. onCreate builds a thread pool and maps the service's own interfaces to
 * itself, then lets subclasses register more objects in onInit. Each request resolves to a target
 * by interface name, to candidate methods by name through a reflection cache, and to one overload
 * by comparing argument classes with boxed parameter types. Non-void methods run on the binder
 * thread and return their value as the single element of an IPCArgs; void methods go to the pool
 * and return nothing.
 */
package cn.uc.android.library.easyipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for services that provide remote method invocation
 * functionality.
 *
 */
@SuppressWarnings("rawtypes")
public abstract class RemoteService extends Service {
    /**
     * Created in onCreate; void methods run here so a one-way dispatch does not hold a binder
     * thread.
     */
    private ThreadPoolExecutor executor; // 线程池
    /**
     * Keyed by fully qualified interface name; a later registration for the same interface
     * replaces the earlier one.
     */
    private final Map<String, Object> implementations = new ArrayMap<>(); //接口名字和实现的映射关系
    private final Map<String, Map<String, List<Method>>> interfaceMethods = Collections.synchronizedMap(new ArrayMap<>()); // 接口类所有方法的缓存，多个binder线程共用
    private final Map<Method, Class[]> paramTypesCache = Collections.synchronizedMap(new ArrayMap<>()); //接口类所有方法参数类型的缓存，多个binder线程共用


    @Override
    public final void onCreate() {
        super.onCreate();

        // Zero core threads, no real maximum and a SynchronousQueue: each task goes to an idle
        // thread or a new one is started, and idle threads end after 60 seconds, so concurrent
        // void calls never queue behind each other.
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger threadCounter = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setName("RemoteService-pool-" + threadCounter.getAndIncrement());
                        return t;
                    }
                });

        // 注册默认实现
        registerImplementation(this, false);

        // 允许子类初始化自己
        onInit();
    }

    /**
     * 添加实现映射
     */
    protected final void register(final Object obj) {
        // Requires at least one interface and throws IllegalArgumentException otherwise, because
        // nothing could route a call to such an object.
        registerImplementation(obj, true);
    }

    private void registerImplementation(final Object obj, final boolean shouldCheckInterfaces) {
        final Class objType = obj.getClass();
        // getInterfaces lists only the interfaces declared on the object's own class, so
        // interfaces that come only from a superclass are not registered.
        final Class[] interfaces = objType.getInterfaces();
        // 对象没有实现任何接口
        if (shouldCheckInterfaces && interfaces.length == 0) {
            throw new IllegalArgumentException("obj '" + obj.getClass().getName()
                    + "' not implementing any interfaces");
        }
        for (Class intf : interfaces) {
            // 添加接口和实现的映射，并沿父接口继续添加
            registerInterface(intf, obj);
        }
    }

    private void registerInterface(final Class intf, final Object obj) {
        // Registered under every parent interface too, so a client proxy built for a parent
        // interface reaches the same object.
        implementations.put(intf.getName(), obj);
        for (Class parent : intf.getInterfaces()) {
            registerInterface(parent, obj);
        }
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // 创建binder，用于远程调用
        return new IPCRemoteCall.Stub() {
            // 调用远程方法，返回用于回传的参数
            @Override
            public IPCArgs call(final IpcMethod ipc) {
                // Runs on a binder thread while the calling process blocks until the method
                // returns.
                return handleCall(ipc);
            }

            // 调用远程方法，无需返回参数
            @Override
            public void dispatch(final IpcMethod ipc) {
                // The returned IPCArgs is discarded; for a void method handleCall has already
                // queued the work and returned null.
                handleCall(ipc);
            }

            // 注册回传，用于反馈异步调用的结果
            @Override
            public void registerCallback(final IPCMessageCallback callback) {
                // Hands LocalMessageDispatcher this client's callback as its remote listener, so
                // the messages it sends reach the client through onMessage.
                LocalMessageDispatcher.getInstance().setRemoteListener(callback::onMessage);
            }
        };
    }

    private IPCArgs handleCall(final IpcMethod ipc) {
        final String methodName = ipc.getMethodName();

        // A request without a method name does nothing and returns no result.
        if (methodName == null) {
            return null;
        }

        Object targetObj = resolveTarget(ipc);
        List<Method> methods = findMethods(ipc);
        if (methods == null) {
            // throwNotFound always throws, so execution never goes on with a null list.
            throwNotFound(targetObj, methodName);
        }

        // find the target method for invocation
        Object[] argValues = ipc.getArgs().toArray();
        Method targetMethod = null;
        // 只有一个同名方法，没有重载
        if (methods.size() == 1) {
            // With only one method of that name the argument types are not checked; a mismatch
            // shows up when invoke fails, which invokeMethod prints and turns into null.
            targetMethod = methods.get(0);
            // 找到同名且参数类型相同的方法
        } else {
            // Example: overloads foo(int) and foo(String) called with 5 give the actual type
            // Integer; the boxed parameter types are Integer and String, so foo(int) is chosen.
            // The first match in getMethods order wins.
            final Class[] actualTypes = classesOf(argValues);
            for (final Method m : methods) {
                if (matchesParameterTypes(actualTypes, getCachedParameterTypes(m))) {
                    targetMethod = m;
                    break;
                }
            }
        }

        if (targetMethod != null) {
            //非异步的方法，返回该执行结果
            if (targetMethod.getReturnType() != void.class) {
                // A failed invoke or an exception from the method gives null here, which the
                // caller receives as a one-element list holding null.
                final Object ret = invokeMethod(targetObj, targetMethod, argValues);
                return new IPCArgs(null, ret);
            //异步的方法，在线程池中处理
            } else {
                final Method finalMethod = targetMethod;
                // The binder call returns before the method runs, so the client gets no result and
                // no error from it.
                executor.execute(() -> invokeInBackground(targetObj, finalMethod, argValues));
                return null;
            }
        }

        // Reached when several overloads exist and none matches the argument classes.
        throwNotFound(targetObj, methodName);
        return null;
    }

    private static void invokeInBackground(final Object targetObj, final Method finalMethod, final Object[] argValues) {
        invokeMethod(targetObj, finalMethod, argValues);
    }

    private Class<?>[] getCachedParameterTypes(final Method method) {
        Class[] cached = paramTypesCache.get(method);
        // 此为享元模式；从享元池中获得已创建的对象
        if (cached != null) {
            return cached;
        }
        // 经过装箱拆箱后的参数类型,为了适配上下文自动转型
        cached = boxPrimitiveTypes(method.getParameterTypes());
        // Two binder threads may both compute the same array; the second put simply replaces an
        // equal value.
        paramTypesCache.put(method, cached);
        return cached;
    }

    private Object resolveTarget(final IpcMethod ipc) {
        // A null interface name targets the service itself, matching findMethods, which then
        // reflects on the service's own class.
        Object targetObj = this;
        final String intfName = ipc.getInterfaceName();
        if (intfName != null) {
            targetObj = implementations.get(intfName);
            if (targetObj == null) {
                throw new IllegalArgumentException("No implementation for interface '" + intfName + "' registered");
            }
        }
        return targetObj;
    }

    private List<Method> findMethods(final IpcMethod ipc) {
        // Lock-free lookup first; the lock below is taken only on a miss, and the cache is checked
        // again there in case another thread filled it meanwhile.
        List<Method> methods = cachedMethods(ipc);
        if (methods != null) {
            return methods;
        }

        // slow path - cache the methods for later use - synchronized to avoid duplicable reflection
        synchronized (this) {
            methods = cachedMethods(ipc);
            if (methods != null) {
                return methods;
            }

            // cache interface methods for later use; without an interface name the call targets the service itself
            Class intfType;
            try {
                // Class.forName resolves the name with this class's loader, so the interface must
                // be visible to it.
                intfType = ipc.getInterfaceName() == null ? getClass() : Class.forName(ipc.getInterfaceName());
            } catch (final ClassNotFoundException e) {
                throw new IllegalArgumentException("interface not found: " + ipc.getInterfaceName());
            }
            Map<String, List<Method>> tmp = new ArrayMap<>();
            // getMethods includes inherited public methods; grouping by name puts all overloads in
            // one list.
            for (final Method m : intfType.getMethods()) {
                methods = tmp.get(m.getName());
                if (methods == null) {
                    methods = new ArrayList<>();
                    tmp.put(m.getName(), methods);
                }
                methods.add(m);
            }
            // published only when filled, as callers read the cache without this lock
            interfaceMethods.put(ipc.getInterfaceName(), tmp);
        }
        // Can still be null when the type has no method of that name, which handleCall reports as
        // not found.
        return cachedMethods(ipc);
    }

    private List<Method> cachedMethods(final IpcMethod ipc) {
        final Map<String, List<Method>> cache = interfaceMethods.get(ipc.getInterfaceName());
        // An empty map, as for a type with no public methods, counts the same as a missing entry.
        return cache == null || cache.isEmpty() ? null : cache.get(ipc.getMethodName());
    }

    private static boolean matchesParameterTypes(final Class[] actualTypes, final Class[] parameterTypes) {
        if (actualTypes.length != parameterTypes.length) {
            return false;
        }
        if (actualTypes.length == 0) {
            return true;
        }
        for (int i = 0; i < actualTypes.length; ++i) {
            final Class atype = actualTypes[i];
            final Class ptype = parameterTypes[i];
            // A null argument has no class, so it is accepted for any parameter type.
            if (atype == null) {
                continue;
            }
            if (atype == ptype) {
                continue;
            }
            // Subtypes match: a String argument fits an Object or CharSequence parameter, but an
            // Integer never fits a long or Long parameter, since no widening is applied.
            if (!ptype.isAssignableFrom(atype)) {
                return false;
            }
        }
        return true;
    }

    private static Class[] classesOf(final Object[] array) {
        final Class[] ret = new Class[array.length];
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                ret[i] = array[i].getClass();
            }
        }
        return ret;
    }

    private static Class<?>[] boxPrimitiveTypes(final Class<?>[] paramTypes) {
        for (int i = 0; i < paramTypes.length; ++i) {
            // Arguments arrive as objects, so primitive parameters are compared by their wrapper
            // classes.
            if (paramTypes[i].isPrimitive()) {
                if (paramTypes[i] == int.class) {
                    paramTypes[i] = Integer.class;
                } else if (paramTypes[i] == short.class) {
                    paramTypes[i] = Short.class;
                } else if (paramTypes[i] == long.class) {
                    paramTypes[i] = Long.class;
                } else if (paramTypes[i] == double.class) {
                    paramTypes[i] = Double.class;
                } else if (paramTypes[i] == float.class) {
                    paramTypes[i] = Float.class;
                } else if (paramTypes[i] == byte.class) {
                    paramTypes[i] = Byte.class;
                } else if (paramTypes[i] == char.class) {
                    paramTypes[i] = Character.class;
                } else if (paramTypes[i] == boolean.class) {
                    paramTypes[i] = Boolean.class;
                }
            }
        }
        // The same array is returned, changed in place.
        return paramTypes;
    }

    /**
     * 抛出方法没有找到的异常
     */
    private static void throwNotFound(final Object targetObj, final String methodName) {
        throw new IllegalStateException("Remote method <" + targetObj.getClass().getSimpleName() + "." + methodName + "> not found");
    }

    private static Object invokeMethod(final Object target, final Method method, final Object... args) {
        try {
            // the method may be declared by a package-private interface of the implementation's package
            method.setAccessible(true);
            // Any failure, including an exception thrown by the target, is printed and turned into
            // null, so remote callers never see it.
            return method.invoke(target, args);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 子类在该方法里进行初始化工作
     */
    protected void onInit() {
    }
}
