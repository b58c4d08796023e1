/*
 * Plain holder for the configuration strings that Presenter reads through
 * model.getConfig().getData(). Presenter uses five of them to brand the installer screen: icon
 * URL, licensee name, welcome text, background colour and text colour. Presenter applies each of
 * these only when it is non-empty. The colour fields are also passed on to the support screen. The
 * class does no validation or parsing, and every value is a raw String.
 */
package com.bralevo.installer.app.json;

public class Data
{
    private String affiliateName;

    private String crefferer;

    private String hsWidgetIcon;

    private String lobbyBGColor;

    private String hsWidgetName;

    /**
     * Text colour string shown on the installer and also sent to the support screen; its format is
     * whatever the view's setter accepts.
     */
    private String installerTextColor;

    private String welcomeScreenText;

    private String defaultSupportURL;

    private String lobbytextColor;

    private String lobbyLogoURL;

    /**
     * Background colour string, used by both configUI and onSupportClicked.
     */
    private String installerBGColor;

	private String domainsList;

	private String installerWidgetIcon;

	/**
	 * Icon URL, applied through view.setIcon only when non-empty.
	 */
	private String installerIcon;

	private String licenseeName;

    public String getCrefferer ()
    {
        return crefferer;
    }

    public void setCrefferer (String crefferer)
    {
        this.crefferer = crefferer;
    }

    public String getHsWidgetIcon ()
    {
        return hsWidgetIcon;
    }

    public void setHsWidgetIcon (String hsWidgetIcon)
    {
        this.hsWidgetIcon = hsWidgetIcon;
    }

    public String getLobbyBGColor ()
    {
        return lobbyBGColor;
    }

    public void setLobbyBGColor (String lobbyBGColor)
    {
        this.lobbyBGColor = lobbyBGColor;
    }

    public String getHsWidgetName ()
    {
        return hsWidgetName;
    }

    public void setHsWidgetName (String hsWidgetName)
    {
        this.hsWidgetName = hsWidgetName;
    }

    public String getInstallerTextColor ()
    {
        return installerTextColor;
    }

    public void setInstallerTextColor (String installerTextColor)
    {
        this.installerTextColor = installerTextColor;
    }

    public String getWelcomeScreenText ()
    {
        return welcomeScreenText;
    }

    public void setWelcomeScreenText (String welcomeScreenText)
    {
        this.welcomeScreenText = welcomeScreenText;
    }

    public String getDefaultSupportURL ()
    {
        return defaultSupportURL;
    }

    public void setDefaultSupportURL (String defaultSupportURL)
    {
        this.defaultSupportURL = defaultSupportURL;
    }

    public String getLobbytextColor ()
    {
        return lobbytextColor;
    }

    public void setLobbytextColor (String lobbytextColor)
    {
        this.lobbytextColor = lobbytextColor;
    }

    public String getLobbyLogoURL ()
    {
        return lobbyLogoURL;
    }

    public void setLobbyLogoURL (String lobbyLogoURL)
    {
        this.lobbyLogoURL = lobbyLogoURL;
    }

    public String getInstallerBGColor ()
    {
        return installerBGColor;
    }

    public void setInstallerBGColor (String installerBGColor)
    {
        this.installerBGColor = installerBGColor;
    }

    /**
     * Output covers the fields from crefferer through installerBGColor; the fields declared after
     * them do not appear.
     */
    @Override
    public String toString()
    {
        return "ClassPojo [crefferer = "+crefferer+", hsWidgetIcon = "+hsWidgetIcon+", lobbyBGColor = "+lobbyBGColor+", hsWidgetName = "+hsWidgetName+", installerTextColor = "+installerTextColor+", welcomeScreenText = "+welcomeScreenText+", defaultSupportURL = "+defaultSupportURL+", lobbytextColor = "+lobbytextColor+", lobbyLogoURL = "+lobbyLogoURL+", installerBGColor = "+installerBGColor+"]";
    }

	/**
	 * This getter and the two after it have no matching setters in this class.
	 */
	public String getInstallerWidgetIcon() {
		return installerWidgetIcon;
	}

	public String getInstallerIcon(){
		return installerIcon;
	}

	public String getLicenseeName(){
		return licenseeName;
	}

	public String getDomainsList() {
		return domainsList;
	}

	/**
	 * Stores the list as one unparsed string.
	 */
	public void setDomainsList(String domainsList) {
		this.domainsList = domainsList;
	}
}
