/*
 * Receives notice when an operation is registered and when it completes.
 */
package com.elrivik.andersen.patternbook.library.operation;

public interface OperationOwner
{
    void registerOperation(Operation<?> operation);
    void operationComplete(Operation<?> operation);
}
