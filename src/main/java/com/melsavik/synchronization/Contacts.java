package com.melsavik.synchronization;

import java.util.List;

/**
 * Body of a recommendation: the list of contacts to write to.
 */
public class Contacts {

    private List<ContactData> contacts;

    public void setContacts(List<ContactData> contacts) {
        this.contacts = contacts;
    }

}
