// Stand-in for the tax base module's three-argument consumer.
package kd.taxc.bdtaxr.common.functionalinterfaceext;

/**
 * Stand-in for the tax base module's three-argument consumer.
 */
@FunctionalInterface
public interface ThreeConsumer<T, U, V> {
    void accept(T t, U u, V v);
}
