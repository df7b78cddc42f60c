package cn.hystrixtest;

/**
 * Its package of two levels carries a Hystrix property, which is not allowed.
 */
public interface ShortPackageApi {
    String find(Long id);
}
