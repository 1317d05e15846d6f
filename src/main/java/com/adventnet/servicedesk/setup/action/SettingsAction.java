package com.adventnet.servicedesk.setup.action;



public class SettingsAction {
public boolean getHideSolutionToReq() { return false; }
}
