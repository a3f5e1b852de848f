/*
 * Interface with a single callback, processFinish, that receives a result of any type.
 */
package com.velvera.threesixtyus;

public interface AsyncResponse {
    void processFinish(Object result);
}
