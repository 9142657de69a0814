package cn.jiguang.ads.core;

public interface RemoteConfigKeys {
  String key1 = StringDecoder.xorToString(new byte[] {});
  String key2 = StringDecoder.xorToString(new byte[] {});

  interface RemoteConfigSubKeys {
    String key1 = StringDecoder.xorToString(new byte[] {});
    String key2 = StringDecoder.xorToString(new byte[] {});
    String key3 = StringDecoder.xorToString(new byte[] {});
    String key4 = StringDecoder.xorToString(new byte[] {});
    String key5 = StringDecoder.xorToString(new byte[] {});
    String key6 = StringDecoder.xorToString(new byte[] {});
  }
}
