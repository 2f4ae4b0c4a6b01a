package jp.co.privonia.gnadsdk;

/**
 * The browser that opens a tapped ad: the internal {@link GNAdWebActivity} or an external one.
 */
enum GNBrowserType
{
    INTERNAL, EXTERNAL;

    /**
     * Maps the ads JSON's browser_type: 1 is internal; 2, and any other id, external.
     */
    static GNBrowserType fromId(int id)
    {
        // No id throws, so any browser_type value still yields a browser.
        return (id == 1) ? INTERNAL : EXTERNAL;
    }
}
