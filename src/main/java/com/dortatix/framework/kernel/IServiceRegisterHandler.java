package com.dortatix.framework.kernel;

import com.dortatix.framework.services.Service;

/**
 * Receives each service as it initializes, under the name it registers.
 */
public interface IServiceRegisterHandler {
    void registerService(String name, Service service);
}
