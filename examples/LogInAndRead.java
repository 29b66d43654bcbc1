/*
 * Drives one shared parser through a log-in, a profile read and a feed read, printing each result
 * as it comes. Every call goes to the single instance from getInstance, so the log-in and the
 * reads that follow it all use the same parser state.
 */
import java.util.List;

import ng.edu.unn.UnnParser.UnnParser;
import ng.edu.unn.UnnParser.UnnParser.Profile;
import ng.edu.unn.UnnParser.UnnParser.UnnFeed;

// Logs in with the reg no and password given, then prints the profile and the news
public class LogInAndRead {

    public static void main(String[] args) {
        UnnParser parser = UnnParser.getInstance();
        // The program needs at least two arguments, or this line throws
        // ArrayIndexOutOfBoundsException. The third argument to logIn is always 0 here.
        System.out.println("logIn: " + parser.logIn(args[0], args[1], 0));
        System.out.println("cookies: " + parser.getCookies().size());
        Profile profile = parser.getProfile();
        // getProfile can return null, for example after a refused log-in, so it is checked before
        // any getter is called.
        System.out.println(profile == null ? "no profile" : "profile: " + profile.getRegNo() + ", "
                + profile.getName() + ", " + profile.getDepartent() + ", " + profile.getUserImg());
        List<UnnFeed> feeds = parser.getFeeds();
        // Only null ends the program early; an empty list simply prints no rows.
        if (feeds == null) {
            System.out.println("no feed could be read");
            return;
        }
        for (UnnFeed feed : feeds) {
            System.out.println(feed.getDate() + " | " + feed.getTitle() + " | " + feed.getImgLink());
        }
    }
}
