/*
 * Lazily builds one shared executor and returns it to every caller, so submitted tasks run one at
 * a time.
 */
package com.velvafen.smart.common;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private static volatile Executor poolExecutor ;

    public static Executor getSingleThreadPollExecutor(){
        if(poolExecutor == null){
            synchronized (ThreadPoolManager.class){
                // Rechecked under the lock so two racing callers cannot both build an executor;
                // the volatile field publishes it fully built.
                if(poolExecutor == null){
                    // single worker, one queued task; the oldest queued task is dropped when full
                    poolExecutor = new ThreadPoolExecutor(1,1,0,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(1),new ThreadPoolExecutor.DiscardOldestPolicy());
                }
            }
        }
        return poolExecutor ;
    }
}
