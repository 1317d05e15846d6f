/*
 * Holds one entry of an on-screen list as a plain pair of id and name strings, set and read
 * through getters and setters.
 */
package com.adventnet.servicedesk.helpdesk;


/**
 * One item of a list shown on a screen: id and name.
 */
public class CommonListForm {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
