package com.valrovio.es;

import org.junit.After;
import org.junit.Before;

import stubs.SiteServer;

/** Tests that start from a launched app against the site stand-in. */
public abstract class LaunchedApp {
    protected SiteServer site;
    protected MainActivity activity;

    @Before
    public void launchApp() throws Exception {
        site = Robo.site();
        activity = Robo.launch();
    }

    @After
    public void stopSite() {
        site.stop();
    }
}
