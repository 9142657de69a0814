/*
 * Groups string constants for remote configuration, each built by ByteXorUtil.xorToString from a
 * byte array when the interface is initialized.
 */
package cn.jiguang.ads.core;

public interface RemoteConfigKeys {
  String key1 = ByteXorUtil.xorToString(new byte[] {});
  String key2 = ByteXorUtil.xorToString(new byte[] {});

  interface RemoteConfigSubKeys {
    String key1 = ByteXorUtil.xorToString(new byte[] {});
    String key2 = ByteXorUtil.xorToString(new byte[] {});
    String key3 = ByteXorUtil.xorToString(new byte[] {});
    String key4 = ByteXorUtil.xorToString(new byte[] {});
    String key5 = ByteXorUtil.xorToString(new byte[] {});
    String key6 = ByteXorUtil.xorToString(new byte[] {});
  }
}
