/*
 * Holds one user account as a plain serializable bean. The first nine fields map one-to-one to the
 * columns of the USER table: UserDao reads them through the full constructor and the setters, and
 * writes them through the getters. The remaining fields come only from server data and have
 * getters but no setters, so nothing in this class assigns them. On an instance loaded from the
 * database they stay null.
 */
package com.melsavik.model;

import com.melsavik.helper.UserStatistics;
import com.melsavik.synchronization.SocialAccount;
import com.melsavik.synchronization.SubscriptionInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The user account. The USER table keeps the local account row (row id 1 holds the lock pattern
 * pin); the server sends the same object with the licence, school and statistics data, which are
 * not stored in the table.
 */
public class User implements Serializable {

    /**
     * A fixed serialization version keeps serialized users readable across class changes, as long
     * as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Local row key; it stays null until UserDao inserts the row and writes the generated row id
     * back into this field.
     */
    private Long id;
    private String guid;
    private String name;
    private String surname;
    private String email;
    private String pin;
    private String featuredImage;
    /**
     * Persisted as epoch milliseconds in an INTEGER column and rebuilt as a new Date on every
     * read.
     */
    private java.util.Date featuredImageEndDate;
    /**
     * Boxed so that a missing value stays distinct from false; it is stored as 1 or 0, and any
     * non-zero value reads back as true.
     */
    private Boolean forceChangePassword;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    /**
     * The parameter order matches the column order 0 to 8 that UserDao.readEntity passes in, so
     * adding a persistent field means changing this constructor and the DAO together.
     */
    public User(Long id, String guid, String name, String surname, String email, String pin, String featuredImage, java.util.Date featuredImageEndDate, Boolean forceChangePassword) {
        this.id = id;
        this.guid = guid;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.pin = pin;
        this.featuredImage = featuredImage;
        this.featuredImageEndDate = featuredImageEndDate;
        this.forceChangePassword = forceChangePassword;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getFeaturedImage() {
        return featuredImage;
    }

    public void setFeaturedImage(String featuredImage) {
        this.featuredImage = featuredImage;
    }

    public java.util.Date getFeaturedImageEndDate() {
        return featuredImageEndDate;
    }

    public void setFeaturedImageEndDate(java.util.Date featuredImageEndDate) {
        this.featuredImageEndDate = featuredImageEndDate;
    }

    public Boolean getForceChangePassword() {
        return forceChangePassword;
    }

    public void setForceChangePassword(Boolean forceChangePassword) {
        this.forceChangePassword = forceChangePassword;
    }

    // Server data only (not columns)
    private Date createdAt;
    /**
     * None of the fields from createdAt down are columns, so UserDao neither binds nor reads them,
     * and a save followed by a reload loses them.
     */
    private Date gdprAcceptedDate;
    private Integer administrator;
    private Integer schoolId;
    private School school;
    private Integer schoolLocationId;
    private List<SocialAccount> socialAccounts;
    private List<SubscriptionInfo> subscriptions;
    private Integer licensePlan;
    private Date licenseEndDate;
    private Integer defaultPremiumPlan;
    private Integer defaultFreePlan;
    private Integer customer;
    private UserStatistics statistics;
    /** In megabytes. */
    private Integer maxS3Space;
    private Integer partnerId;

    /**
     * Each of these getters returns null on any instance whose server fields were never filled,
     * including every user built by UserDao, so callers have to handle null.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getGdprAcceptedDate() {
        return gdprAcceptedDate;
    }

    public Integer getAdministrator() {
        return administrator;
    }

    public Integer getSchoolId() {
        return schoolId;
    }

    public School getSchool() {
        return school;
    }

    public Integer getSchoolLocationId() {
        return schoolLocationId;
    }

    public List<SocialAccount> getSocialAccounts() {
        return socialAccounts;
    }

    public List<SubscriptionInfo> getSubscriptions() {
        return subscriptions;
    }

    public Integer getLicensePlan() {
        return licensePlan;
    }

    public Date getLicenseEndDate() {
        return licenseEndDate;
    }

    public Integer getDefaultPremiumPlan() {
        return defaultPremiumPlan;
    }

    public Integer getDefaultFreePlan() {
        return defaultFreePlan;
    }

    public Integer getCustomer() {
        return customer;
    }

    public UserStatistics getStatistics() {
        return statistics;
    }

    public Integer getMaxS3Space() {
        return maxS3Space;
    }

    public Integer getPartnerId() {
        return partnerId;
    }

}
