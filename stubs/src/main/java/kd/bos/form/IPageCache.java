// Stand-in for the platform's IPageCache: string values kept per page.
package kd.bos.form;

/**
 * String values kept for one page while it is open.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
