package com.hihonor.coauthservice.pool;

import android.os.Bundle;
import com.hihonor.coauthservice.pool.IExecutorProcessor;

/**
 * Registry through which an executor joins or leaves the co-auth resource pool.
 */
interface IExecutorRegistry {
    int register(in Bundle info, IExecutorProcessor processor);

    int deregister(in Bundle info);
}
