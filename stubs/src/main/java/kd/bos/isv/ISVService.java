// Stand-in for the platform's ISV (developer) information service: a fixed developer id.
package kd.bos.isv;

/**
 * Gives the information of the developer the running code belongs to.
 */
public class ISVService {

    private static final ISVInfo INFO = new ISVInfo("kdtest");

    public static ISVInfo getISVInfo() {
        return INFO;
    }

    /**
     * Developer information: its id prefixes the developer's own fields and entries.
     */
    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
