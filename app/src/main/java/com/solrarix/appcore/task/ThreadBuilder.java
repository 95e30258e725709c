/*
 * A single-method contract for anything that produces a T through build.
 */
package com.solrarix.appcore.task;

public interface ThreadBuilder<T> {
    T build();
}
