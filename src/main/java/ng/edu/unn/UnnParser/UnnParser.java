/*
 * Scrapes a news listing page and a student portal with jsoup. getFeeds downloads the news
 * category page, takes the articles under the element with id "primary", and pairs each article
 * with the title link, content div and time element at the same index to build UnnFeed objects.
 * logIn posts credentials to the portal's login form, keeps the response cookies, then fetches the
 * portal home page with them and reads a Profile from fixed element ids. The instance from
 * getInstance holds the last parsed page, cookies and profile, so getCookies and getProfile only
 * have values after logIn has run.
 */
package ng.edu.unn.UnnParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UnnParser {

    // Feed attribute names

    public static final String FEED_TITLE = "title";
    public static final String FEED_CONTENT = "";
    public static final String FEED_IMG = "src";
    public static final String FEED_ID = "id";

    /**
     * Form field names posted by logIn; they must match the input names of the portal's login form
     * exactly.
     */
    public static final String REG_NUMBER_INPUT = "ctl00$MainContent$Login1$UserName";
    public static final String PASSWORD_INPUT = "ctl00$MainContent$Login1$Password";
    // Where the student's profile stands on the home page
    public static final String REG_NUMBER_ID = "ctl00_MainContent_RegNo";
    public static final String NAME_ID = "ctl00_MainContent_Name";
    public static final String DEPARTMENT_ID = "ctl00_MainContent_Department";
    public static final String USER_IMG_ID = "ctl00_MainContent_UserImg";
    // The system properties unn.site and unn.portal point the library at other sites
    public static final String FEEDs_SITE = System.getProperty("unn.site", "http://www.unn.edu.ng") + "/category/unn-local-news/";
    public static final String LOGIN_SITE = System.getProperty("unn.portal", "https://unnportal.unn.edu.ng") + "/login.aspx";
    public static final String HOME_PAGE = System.getProperty("unn.portal", "https://unnportal.unn.edu.ng") + "/welcome_home.aspx";
    
    /*---  -- -*-*-* --- Official Instance -*-*-* -- --- ---*/
    public static UnnParser unnParser = null;

    /*--- --- --- The parse document--- --- ---*/
    private Document document;
    private Element body;

    //The main content section
    private Element section;
    private Elements articles;
    private Elements titles;
    private Elements contents;
    private Elements dates;

    private Profile userProfile;
    
    //Login cookies
    private Map<String, String> loginCookies;

    /**
     * Protected, so ordinary callers go through getInstance.
     */
    protected UnnParser() {
    }

    /**
     * The first call creates the instance and later calls return the same one, so every caller
     * shares its cookies, profile and parsed page.
     */
    public static UnnParser getInstance() {
        if (unnParser == null) {
            unnParser = new UnnParser();
        }
        return unnParser;
    }

    /**
     * Returns the status message of the login POST, or the exception's message when a request
     * fails; a refused login still returns a status message, so a null getProfile afterwards is
     * what marks the failure. Each request times out after 20000 ms.
     */
    public String logIn(String username, String password, int whichFrag) {
       Connection.Response response = null;
        try {
            // Connect to the site with provided data
            response = Jsoup.connect(LOGIN_SITE).data(REG_NUMBER_INPUT,
                    username).data(PASSWORD_INPUT, password).timeout(20000).method(Connection.Method.POST).execute();
            //Keep the session cookies
            loginCookies = response.cookies();
            //Read the student's profile from the home page
            userProfile = extractProfile(Jsoup.connect(HOME_PAGE).cookies(loginCookies)
                    .timeout(20000).get());
        } catch (MalformedURLException mue) {
            return (mue.getLocalizedMessage());
        } catch (IOException ioe) {
            return (ioe.getLocalizedMessage());
        }
        return response.statusMessage();
    }

    /**
     * body keeps the last page fetched successfully, so a failed fetch after an earlier success
     * parses the old page again; null comes back only while no fetch has succeeded.
     */
    public List<UnnFeed> getFeeds() {
        getBody();
        if (body != null) {
            section = body.getElementById("primary");
            articles = section.select("article[id]");
            titles = articles.select("a[title]");
            contents = articles.select("div[class = entry-content]");
            dates = articles.select("time[datetime]");
            return extractFeed();
        }
        return null;
    }

    /**
     * Each selection runs over all articles at once, so the i-th title, content and date are taken
     * to belong to the i-th article; with 3 articles but only 2 time elements, dates.get(2) throws
     * IndexOutOfBoundsException.
     */
    private List<UnnFeed> extractFeed() {
        List<UnnFeed> unnFeeds = new ArrayList<UnnFeed>();
        String tempId, tempTitle, tempContent, tempImg, tempDate;

        for (int i = 0; i < articles.size(); i++) {
            tempId = articles.get(i).attr(FEED_ID);
            tempTitle = titles.get(i).attr(FEED_TITLE);
            tempContent = contents.get(i).html();
            // Each article's own image, or "" where it has none; "abs:src" resolves a relative src
            // against the page URL, giving a full link.
            Element img = articles.get(i).selectFirst("img[src]");
            tempImg = img != null ? img.attr("abs:src") : "";
            tempDate = dates.get(i).text();
            unnFeeds.add(new UnnFeed(tempId, tempTitle, tempContent,
                    tempImg, tempDate));
        }

        return unnFeeds;
    }

    // Null where the portal answered with its login page, having refused the credentials
    private Profile extractProfile(Document homePage) {
        Element regNo = homePage.getElementById(REG_NUMBER_ID);
        if (regNo == null) {
            return null;
        }
        Profile profile = new Profile();
        profile.RegNo = regNo.text();
        // Once the registration number is found, the other three ids are expected on the same
        // page; a missing one makes getElementById return null and the text() call throw.
        profile.Name = homePage.getElementById(NAME_ID).text();
        profile.Department = homePage.getElementById(DEPARTMENT_ID).text();
        profile.UserImg = homePage.getElementById(USER_IMG_ID).attr("abs:src");
        return profile;
    }

    /**
     * An IOException is swallowed, leaving document and body as they were before the call.
     */
    private final void getBody() {
        try {
            document = Jsoup.connect(FEEDs_SITE)
                    .timeout(20000).get();
            if(document != null){
                body = document.body();
            }
        } catch(IOException ioe) {
        }
    }

    /**
     * Call logIn first: until then loginCookies is null and Collections.unmodifiableMap throws
     * NullPointerException. The wrapper stops callers from changing the stored cookies.
     */
    public final Map<String, String> getCookies() {
        return Collections.unmodifiableMap(loginCookies);
    }

    /**
     * Null before logIn, and null after a login the portal refused.
     */
    public Profile getProfile() {
        return userProfile;
    }

    /**
     * One news article as scraped by extractFeed; the protected no-argument constructor leaves
     * every field null.
     */
    public static class UnnFeed {

        private String Id, Title, Content, ImgLink, Date;

        protected UnnFeed() {
        }

        public UnnFeed(String Id, String Title, String Content,
                String ImgLink, String Date) {
            this.Id = Id;
            this.Title = Title;
            this.Content = Content;
            this.ImgLink = ImgLink;
            this.Date = Date;
        }

        public String getId() {
            return Id;
        }

        public String getTitle() {
            return Title;
        }

        public String getContent() {
            return Content;
        }

        public String getImgLink() {
            return ImgLink;
        }

        public String getDate() {
            return Date;
        }

    }

    /**
     * The package-private constructor leaves fields null; extractProfile, in the enclosing class,
     * fills them directly.
     */
    public static class Profile {
        private String RegNo, Name, UserImg, Department;

        Profile() {
            
        }

        public String getRegNo() {
            return RegNo;
        }

        public String getName() {
            return Name;
        }

        public String getUserImg() {
            return UserImg;
        }

        public String getDepartent() {
            return Department;
        }
    }
}
