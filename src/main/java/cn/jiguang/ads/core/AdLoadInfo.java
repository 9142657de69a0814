/*
 * Plain holder for one ad load record: load type, load status, ad position and call time,
 * printable through toString.
 */
package cn.jiguang.ads.core;

public class AdLoadInfo {

    public int loadType;
    public int loadStatus;
    public String adPosition;
    public long callTime;

    @Override
    public String toString() {
        return "loadType="+loadType+"loadStatus="+loadStatus+"adPosition="+adPosition+", callTime="+callTime;
    }
}
