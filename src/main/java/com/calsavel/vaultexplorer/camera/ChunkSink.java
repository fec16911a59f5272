/*
 * A sink that takes byte chunks through write and ends with finish, which returns true by default.
 */
package com.calsavel.vaultexplorer.camera;

public interface ChunkSink {
  default boolean finish() {
    return true;
  }

  boolean write(byte[] chunk);
}
