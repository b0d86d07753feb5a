/*
 * Immutable path wrapper. Scripts reads the file from it and uses it as the source name in errors.
 */
package com.dalretia.jdqd.auto;

/**
 * A script's file, made from its path.
 */
public class ScriptFile {
    private final String path;

    public ScriptFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
