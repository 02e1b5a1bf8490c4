/*
 * Immutable key for a variables manager, made of a thread id, a frame id and an optional path. The
 * thread and frame ids must be non-empty, or construction throws IllegalArgumentException. The
 * path may be null: equals compares it null-safely, and toString prints it as "null".
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nullable;

/**
 * Variable container identifier.
 */
final class WebVariablesManagerId {
    final String threadId;
    final String frameId;
    final String path;

    WebVariablesManagerId(String threadId, String frameId, @Nullable String path) {
        this.threadId = threadId;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(this.threadId), "Invalid empty thread id");
        this.frameId = frameId;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(this.frameId), "Invalid empty frame id");
        this.path = path;
    }

    @Override
    public int hashCode() {
        // same constant for every id; equality is decided by equals
        return WebVariablesManagerId.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so no separate null check is needed.
        if (!(obj instanceof WebVariablesManagerId))
            return false;
        WebVariablesManagerId that = (WebVariablesManagerId) obj;
        if (!this.threadId.equals(that.threadId))
            return false;
        if (!this.frameId.equals(that.frameId))
            return false;
        if (!Objects.equal(this.path, that.path))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder(threadId)
            .append("-").append(frameId)
            .append("-").append(path)
            .toString();
    }

}
