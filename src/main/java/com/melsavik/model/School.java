/*
 * Holds one school record as plain fields, with a constructor taking every column and getter and
 * setter pairs. It has no DAO session or relation loading; the integrations list is the single
 * field outside the column set and is only reachable through its own getter and setter.
 */
package com.melsavik.model;

import com.melsavik.synchronization.SchoolIntegration;

import java.io.Serializable;
import java.util.List;

/**
 * The school of the logged-in user, as stored in the SCHOOL table and as sent by the server along
 * with the user. The integrations only come with the server data.
 */
public class School implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String city;
    private String guid;
    private String email;
    private String name;
    private Integer type;
    private Integer partnerId;
    private Integer productType;

    public School() {
    }

    public School(Long id) {
        this.id = id;
    }

    /**
     * Covers all column fields but not schoolIntegrations, which stays null until
     * setSchoolIntegrations is called.
     */
    public School(Long id, String city, String guid, String email, String name, Integer type, Integer partnerId, Integer productType) {
        this.id = id;
        this.city = city;
        this.guid = guid;
        this.email = email;
        this.name = name;
        this.type = type;
        this.partnerId = partnerId;
        this.productType = productType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(Integer partnerId) {
        this.partnerId = partnerId;
    }

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    /** Integrations configured for the school (server data only, not a column). */
    private List<SchoolIntegration> schoolIntegrations;

    /**
     * Returns the held list itself, or null when none was set; changes made through the returned
     * list affect this School.
     */
    public List<SchoolIntegration> getSchoolIntegrations() {
        return schoolIntegrations;
    }

    /**
     * Stores the given reference as is, and null is accepted.
     */
    public void setSchoolIntegrations(List<SchoolIntegration> schoolIntegrations) {
        this.schoolIntegrations = schoolIntegrations;
    }

}
