package com.gartarix.app;

/**
 * Runs the app's start (AppMain) in the normal test run.
 */
public class StartTest extends AppMain {
}
