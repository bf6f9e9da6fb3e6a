// Stand-in for the platform's internationalisation service: the user's date format.
package kd.bos.servicehelper.inte;

/**
 * Regional settings of users; every user has the date format yyyy-MM-dd.
 */
public class InteServiceHelper {

    public static String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }
}
