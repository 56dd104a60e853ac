/*
 * Group holds an id and label, a set of flags parsed from a raw attribute string, optional image
 * enclosures and two int counters. setAttribute stores the raw string, strips its first and last
 * characters, splits the rest on commas and appends one Attributes value per recognized token to a
 * list. The is... queries and noLimit then only test which values that list contains. Enclosures
 * are kept in a list created on first addImageEnclosure and read back by index or by first image.
 * The t1/t2 counters stand apart from the other state.
 */
package com.handmark.mpp.data;

import java.util.ArrayList;

public class Group {

    /**
     * These tokens are compared to each split element with exact, case-sensitive equals, so
     * spelling here must match the incoming attribute string exactly.
     */
    protected static final String commodity = "commodity";
    protected static final String currency = "currency";
    protected static final String stock = "stock";
    protected static final String market = "market";
    protected static final String keyword = "keyword";
    protected static final String feed = "feed";
    protected static final String readonly = "readonly";
    protected static final String photo = "photo";
    protected static final String saved = "saved";
    protected static final String store = "store";
    protected static final String video = "video";
    protected static final String schedule = "schedule";
    protected static final String sports = "sports";
    protected static final String sports_soccer_teams = "sports-soccer-teams";
    protected static final String sports_soccer_matches = "sports-soccer-matches";
    protected static final String sports_soccer_matches_week = "sports-soccer-matches-week";
    protected static final String sports_soccer_matches_stage = "sports-soccer-matches-stage";
    protected static final String sports_soccer_matchdetail = "sports-soccer-matchdetail";

    /**
     * Each constant corresponds to one token string above; setAttribute is the only place tokens
     * are turned into these values.
     */
    public static enum Attributes {  Commodity, 
        Currency, 
        Market, 
        Stock, 
        Keyword, 
        Feed, 
        Readonly, 
        Photo, 
        Saved,
        Store,
        Video,
        Schedule,
        Sports,
        SoccerTeams,
        SoccerMatches,
        SoccerMatchesWeek,
        SoccerMatchesStage,
        SoccerDetail };

    public String Id = "";
    public String Label = "";
    /**
     * Filled only by setAttribute and never cleared, so a second call appends to the earlier
     * flags, and a repeated token adds a duplicate entry; contains-based queries are unaffected by
     * duplicates.
     */
    protected final ArrayList<Group.Attributes> attributes = new ArrayList<Group.Attributes>();

    public static final String rootGroupID = "G000";
    public static final String savedFeedId = "FSAVED";
    public static final String savedBookmarkId = "GSAVED";

    public Group() {
        // empty
    }

    public Group(String id, String label) {
        this.Id = id;
        this.Label = label;
    }

    /**
     * Stays null until the first addImageEnclosure, which is why both readers check for null
     * before touching it.
     */
    protected ArrayList<Enclosure> enclosures = null;
    public void addImageEnclosure(String url) {

        if (enclosures == null) {
            enclosures = new ArrayList<Enclosure>();
        }

        // The group's Id at the moment of the call is passed in, so changing Id later does not
        // alter enclosures already added.
        Enclosure enclosure = new Enclosure("image/", url, "", "", this.Id);
        enclosures.add(enclosure);
    }

    public Enclosure getEnclouserAt(int idx) {
        Enclosure result = null;
        // Out-of-range indexes, negative indexes and a group with no enclosures all yield null
        // instead of throwing.
        if (enclosures != null && idx >= 0 && idx < enclosures.size()) {
            result = enclosures.get(idx);
        }
        return result;
    }

    public Enclosure getFirstImage() {
        Enclosure result = null;
        if (enclosures != null) {
            // Linear scan in insertion order that stops at the first enclosure reporting isImage;
            // null if none does.
            for (Enclosure one : enclosures) {
                if (one.isImage()) {
                    result = one;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Holds the string exactly as passed to setAttribute, including brackets and any tokens that
     * parsing ignored.
     */
    protected String attrs = "";
    public String getAttribute() {

        return attrs;
    }

    /**
     * Public and also exposed through accessors; resetReports sets both back to zero.
     */
    public int t1, t2;
    public void resetReports() {
        t2 = t1 = 0;
    }

    public int getT1() {
        return t1;
    }

    public void setT1(int v) {
        t1 = v;
    }

    public int getT2() {
        return t2;
    }

    public void setT2(int v) {
        t2 = v;
    }

    /**
     * No overflow guard, so incrementing past Integer.MAX_VALUE wraps to a negative value.
     */
    public void addT1() {
        t1 += 1;
    }

    public void addT2() {
        t2 += 1;
    }

    public void setAttribute(String attr) {
        attrs = attr;

        // An empty string skips parsing and leaves the flags unchanged; a null argument throws
        // NullPointerException here.
        if (attrs.length() > 0) {

            // Drops the first and last characters: "[feed,video]" becomes "feed,video". A
            // one-character string makes substring(1, 0) throw StringIndexOutOfBoundsException.
            String tmp = attrs.substring(1, attrs.length() - 1);
            // Elements are not trimmed, so "[feed, video]" gives "feed" and " video", and only
            // Feed is recorded; tokens matching no constant are silently ignored.
            String[] arr = tmp.split(",");

            for (String ele : arr) {
                if (ele.equals(commodity)) {
                    attributes.add(Attributes.Commodity);
                }
                else if (ele.equals(currency)) {
                    attributes.add(Attributes.Currency);
                }
                else if (ele.equals(market)) {
                    attributes.add(Attributes.Market);
                }
                else if (ele.equals(stock)) {
                    attributes.add(Attributes.Stock);
                }
                else if (ele.equals(feed)) {
                    attributes.add(Attributes.Feed);
                }
                else if (ele.equals(keyword)) {
                    attributes.add(Attributes.Keyword);
                }
                else if (ele.equals(photo)) {
                    attributes.add(Attributes.Photo);
                }
                else if (ele.equals(saved)) {
                    attributes.add(Attributes.Saved);
                }
                else if (ele.equals(store)) {
                    attributes.add(Attributes.Store);
                }
                else if (ele.equals(video)) {
                    attributes.add(Attributes.Video);
                }
                else if (ele.equals(readonly)) {
                    attributes.add(Attributes.Readonly);
                }
                else if (ele.equals(sports)) {
                    attributes.add(Attributes.Sports);
                } 
                else if (ele.equals(schedule)) {
                    attributes.add(Attributes.Schedule);
                }
                else if (ele.equals(sports_soccer_teams)) {
                    attributes.add(Attributes.SoccerTeams);
                } 
                else if (ele.equals(sports_soccer_matches)) {
                    attributes.add(Attributes.SoccerMatches);
                } 
                else if (ele.equals(sports_soccer_matches_week)) {
                    attributes.add(Attributes.SoccerMatchesWeek);
                } 
                else if (ele.equals(sports_soccer_matches_stage)) {
                    attributes.add(Attributes.SoccerMatchesStage);
                } 
                else if (ele.equals(sports_soccer_matchdetail)) {
                    attributes.add(Attributes.SoccerDetail);
                } 
            }
        }
    }

    /**
     * True once at least one recognized token has been parsed, even if the raw string held others.
     */
    public boolean isAttributed() {
        return attributes.size() != 0;
    }

    public boolean isFeed() {
        return attributes.contains(Attributes.Feed);
    } 

    public boolean isReadonly() {
        return attributes.contains(Attributes.Readonly);
    } 

    public boolean isCommodity() {
        return attributes.contains(Attributes.Commodity);
    } 

    public boolean isSaved() {
        return attributes.contains(Attributes.Saved);
    }

    public boolean isStore() {
        return attributes.contains(Attributes.Store);
    }

    public boolean isVideo() {
        return attributes.contains(Attributes.Video);
    }

    public boolean isPhoto() {
        return attributes.contains(Attributes.Photo);
    }

    public boolean isSchedule() {
        return attributes.contains(Attributes.Schedule);
    }

    public boolean noLimit() {
        // True if any one of Currency, Market or Stock was parsed, e.g. "[stock]" alone suffices.
        if (attributes.contains(Attributes.Currency) || attributes.contains(Attributes.Market)
            || attributes.contains(Attributes.Stock)) {
            return true;
        }

        return false;
    }

    public boolean isCurrency() {
        return attributes.contains(Attributes.Currency);
    }

    public boolean isMarket() {
        return attributes.contains(Attributes.Market);
    }

    public boolean isStock() {
        return attributes.contains(Attributes.Stock);
    }

    public boolean isIndice(){
        // Needs both flags: "[market,readonly]" gives true, while "[market]" gives false.
        return  isMarket() && isReadonly();
    }

    public boolean isSports() {
        return attributes.contains(Attributes.Sports);
    }

    public boolean isSoccerTeams() {
        return attributes.contains(Attributes.SoccerTeams);
    }

    public boolean isSoccerMatches() {
        return attributes.contains(Attributes.SoccerMatches);
    }

    public boolean isSoccerMatchesWeek() {
        return attributes.contains(Attributes.SoccerMatchesWeek);
    }

    public boolean isSoccerMatchesStage() {
        return attributes.contains(Attributes.SoccerMatchesStage);
    }


    /**
     * Set only by the token "sports-soccer-matchdetail"; it is independent of the Sports flag, so
     * a group can report this without isSports.
     */
    public boolean isSoccerDetail() {
        return attributes.contains(Attributes.SoccerDetail);
    }
}
