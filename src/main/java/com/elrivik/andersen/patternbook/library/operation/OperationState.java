/*
 * States an operation can be in; the enum itself defines no transitions.
 */
package com.elrivik.andersen.patternbook.library.operation;

public enum OperationState
{
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED,
    SUSPENDED
}
