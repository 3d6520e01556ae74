/*
 * Request body for updating a user's profile. Each field's JSON key is fixed by @SerializedName,
 * which Gson uses in place of the field naming policy. It can carry both the country and region
 * ids and the full country and region objects, plus the extra UserExt data.
 */
package com.melsavik.synchronization;

import com.melsavik.helper.onboarding.OnboardingCountry;
import com.melsavik.helper.onboarding.OnboardingRegion;
import com.melsavik.helper.onboarding.UserExt;
import com.google.gson.annotations.SerializedName;

public class SynchronizationUpdateUser {
	
	/**
	 * The explicit names keep these keys snake_case even under a Gson instance with a different
	 * naming policy.
	 */
	@SerializedName(value="name")
	private String name;
	@SerializedName(value="surname")
	private String surname;
	@SerializedName(value="country_id")
	private String countryId;
	@SerializedName(value="region_id")
	private String regionId;
	
	@SerializedName(value="country")
	private OnboardingCountry country;
	@SerializedName(value="region")
	private OnboardingRegion region;
	
	/**
	 * Unlike the other keys, this one is camelCase on the wire.
	 */
	@SerializedName(value="userExt")
	private UserExt userExt;
	
	/**
	 * Sets all seven fields at once; any of them may be null, and Gson omits null fields unless
	 * configured to serialize nulls.
	 */
	public SynchronizationUpdateUser(String name, String surname,
			String countryId, String regionId, OnboardingCountry country,
			OnboardingRegion region, UserExt userExt) {
		super();
		this.name = name;
		this.surname = surname;
		this.countryId = countryId;
		this.regionId = regionId;
		this.country = country;
		this.region = region;
		this.userExt = userExt;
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

	public String getCountryId() {
		return countryId;
	}
	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}
	public String getRegionId() {
		return regionId;
	}
	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}
	public OnboardingCountry getCountry() {
		return country;
	}
	public void setCountry(OnboardingCountry country) {
		this.country = country;
	}
	public OnboardingRegion getRegion() {
		return region;
	}
	public void setRegion(OnboardingRegion region) {
		this.region = region;
	}
	public UserExt getUserExt() {
		return userExt;
	}
	public void setUserExt(UserExt userExt) {
		this.userExt = userExt;
	}
}
