/*
 * Declares the app's calls to its own server as a Retrofit interface, whose implementation a
 * RestAdapter generates, grouped into account, licence, onboarding, help, log, synchronization,
 * student picture and group calls. A synchronization is a sequence of calls that share the
 * server's counter strings. The start or counters call returns the counters, each entity's paged
 * GET downloads rows changed after a counter, and mid returns the counter that uploads carry. Each
 * entity's POST then uploads local changes with that counter, and end closes the run with a
 * counter. Bodies and answers pass through the adapter's converter, so the model classes fix the
 * JSON shape.
 */
package com.melsavik.synchronization;

import com.melsavik.adapter.FloatingHelpListItem;
import com.melsavik.custom.SyncStudentPictureUpload;
import com.melsavik.helper.onboarding.OnboardingData;
import com.melsavik.helper.onboarding.OnboardingDependencies;
import com.melsavik.model.ColorRange;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigExternal;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.ColumnValueExt;
import com.melsavik.model.ConditionalValue;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.GroupExternal;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.Holiday;
import com.melsavik.model.Label;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.Note;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.PlanningUnit;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricRow;
import com.melsavik.model.RubricRowSkill;
import com.melsavik.model.RubricRowStandard;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Seat;
import com.melsavik.model.SeatingPlan;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillGroup;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardGroup;
import com.melsavik.model.StandardSkill;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.StudentGroupExternal;
import com.melsavik.model.Tab;
import com.melsavik.model.ValueRange;
import com.melsavik.model.WorkGroup;
import com.melsavik.model.WorkGroupStudentGroup;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.User;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit interface of the app's own server, relative to the base URL of BaseURLManager. Each
 * method is a blocking call that returns the parsed response or throws a RetrofitError, so it must
 * run off the main thread. A call whose answer the app does not read returns the raw Response.
 * Calls that name the device or the app send the platform (2 for Android) and the app version.
 */
public interface Synchronization {

    // ACCOUNT

    /**
     * Logs the user of the request's credentials in on this device.
     *
     * @param include extra parts of the user to return, comma-separated ("statistics"), or null
     */
    @POST("/users/login")
    User loginUser(@Body SynchronizationDevice synchronizationDevice, @Query("include") String include);

    /**
     * Returns the new User parsed from the response body; a non-2xx status is thrown as a
     * RetrofitError, never returned as a null User.
     */
    @POST("/users/signup")
    User signupUser(@Body SynchronizationSignupUser synchronizationSignupUser);

    /**
     * Fails with an HTTP error when the server knows no such coupon.
     */
    @GET("/coupons/{couponKey}")
    SubscriptionCoupon validateCoupon(@Path("couponKey") String couponKey);

    /**
     * The reply is converted into a User object; any non-2xx status is thrown as a RetrofitError
     * instead of being returned.
     */
    @POST("/users/forgotpassword")
    User forgotPassword(@Body SynchronizationForgotPassword synchronizationForgotPassword);

    /**
     * The body holds current_password, password and repeat_password.
     */
    @POST("/users/me/password")
    Response resetPasswordUser(@Body JsonObject passwords);

    /**
     * @param include parts of the user the update covers and returns, comma-separated
     */
    @PUT("/users/me")
    User updateUser(@Query("include") String include, @Body SynchronizationUpdateUser synchronizationUpdateUser);

    /**
     * Posts a SocialAccount built by createWithGoogle or createWithMicrosoft, so the provider
     * token those factories set is part of the body; the returned account carries the server id
     * that unlinkUserSocialAccount needs, and updateFieldsFromEntity can copy it into a local
     * instance.
     */
    @POST("/users/me/socialaccounts")
    SocialAccount linkUserSocialAccount(@Body SocialAccount socialAccount);

    /**
     * Takes the server id from getId, not the external id; Retrofit puts the int into the path, so
     * id 7 sends DELETE /users/me/socialaccounts/7.
     */
    @DELETE("/users/me/socialaccounts/{socialAccountId}")
    Response unlinkUserSocialAccount(@Path("socialAccountId") int socialAccountId);

    /**
     * Records that the user accepted the data protection terms.
     */
    @POST("/users/me/gdpr")
    Response acceptGPDR();

    // LICENCE AND SUBSCRIPTION

    /**
     * Sends the device's usage counts and returns the user with the current licence.
     */
    @POST("/users/me/license")
    User getUserPostingData(@Body LicenseBodyData licenseBodyData, @Query("include") String include);

    /**
     * Usage counts of a device without a logged-in user.
     */
    @POST("/premium/license")
    Response getPremiumPostingData(@Body LicenseBodyData licenseBodyData);

    /**
     * Sends the same usage-count body as getUserPostingData, but on the devices path, and returns
     * the User as the server now holds it.
     */
    @POST("/users/me/devices")
    User registerDeviceForLoggedUsers(@Body LicenseBodyData licenseBodyData);

    /**
     * An empty POST with no body or query; the returned User carries the trial as the server now
     * records it.
     */
    @POST("/users/me/trial")
    User extendsTrialToUser();

    /**
     * Sends the subscription details as the body and gets back the User; the same SubscriptionUser
     * type is reused by notifyErrorSubscriptionUser.
     */
    @POST("/users/me/subscriptions")
    User subscribeUser(@Body SubscriptionUser subscriptionUser);

    /**
     * Posts the same body as subscribeUser, but only the status matters, so the raw Response is
     * returned; a non-2xx status still throws.
     */
    @POST("/users/me/subscriptions/errors")
    Response notifyErrorSubscriptionUser(@Body SubscriptionUser subscriptionUser);

    /**
     * Restores the data of a user the server had marked for removal.
     */
    @POST("/users/me/restore")
    Response restoreFulminatedUser(@Body SynchronizationDevice synchronizationDevice);

    // ONBOARDING

    /**
     * @param include parts of the user to return, comma-separated
     */
    @GET("/users/me/onboarding")
    OnboardingData getOnboardingData(@Query("include") String include);

    /**
     * The choices of the onboarding questionnaire, named in the given language.
     */
    @GET("/onboarding/dependencies")
    OnboardingDependencies getOnboardingDependencies(@Query("lang") String language);

    // HELP AND RECOMMENDATIONS

    @GET("/help/sections/{section}")
    List<FloatingHelpListItem> getHelpInformation(@Path("section") int section, @Query("lang") String language);

    /**
     * The text of the e-mail that recommends the app to a school.
     */
    @GET("/recommendations/centers/preview")
    String getRecommendCentersEmailPreview(@Query("lang") String language);

    /**
     * Retrofit leaves out a query whose value is null, so a null language sends the contacts with
     * no lang parameter at all.
     */
    @POST("/recommendations/contacts")
    Response setContactsList(@Body Contacts contacts, @Query("lang") String language);

    /**
     * The answer body is not parsed; only its status counts, and anything outside 2xx arrives as a
     * RetrofitError.
     */
    @POST("/recommendations/schools")
    Response requestAdditioForSchoolsInfo(@Body RequestInfo requestInfo);

    // LOGS

    @POST("/logs/error")
    Response notifyLogError(@Body JsonObject log);

    /**
     * Like the error log call, the body is a free-form JsonObject posted as built, with no model
     * class fixing its keys.
     */
    @POST("/logs/info")
    Response notifyLogInfo(@Body JsonObject log);

    /**
     * A third log path taking the same JsonObject body; which path is called is the only thing
     * that tells these log kinds apart.
     */
    @POST("/logs/specialinfo")
    Response notifyLogSpecialInfo(@Body JsonObject log);

    // SYNCHRONIZATION

    /**
     * Opens a synchronization and returns the server's counters.
     */
    @POST("/sync/start")
    SynchronizationCounters startSynchronization(@Body SynchronizationDevice synchronizationDevice);

    /**
     * Takes the same device body and returns the same counters type as startSynchronization, but
     * on its own path, /sync/counters.
     */
    @POST("/sync/counters")
    SynchronizationCounters getSyncCounters(@Body SynchronizationDevice synchronizationDevice);

    /**
     * Called between download and upload; returns the counter the uploads are stamped with.
     */
    @POST("/sync/mid")
    SynchronizationServerCounter midSynchronization();

    /**
     * The counter goes in the query and the device in the body; the counter is a String, so it is
     * sent exactly as the server gave it, with no parsing on the device.
     */
    @POST("/sync/end")
    Response endSynchronization(@Query("counter") String serverCounter, @Body SynchronizationDevice synchronizationDevice);

    /**
     * Unpaged, unlike the per-entity downloads; it returns one SynchronizationServerCounter per
     * entry the server lists.
     */
    @GET("/sync/list")
    List<SynchronizationServerCounter> getSyncList(@Query("platform") int platform, @Query("version") String version);

    /**
     * Each entity type has a pair of calls: GET returns one page of the rows changed on the server
     * after the given counter; POST sends the rows changed on the device.
     */
    @GET("/sync/holidays")
    List<Holiday> getHolidayList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Unlike the paired GET, the counter comes after platform and version; both version and
     * counter are Strings, so swapping them still compiles but sends each value under the other's
     * name.
     */
    @POST("/sync/holidays")
    Response updateHolidayList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Holiday> list);

    /**
     * Retrofit appends the queries in parameter order, so getFolderList("12", 2, v, 1, 50)
     * requests /sync/folders?counter=12&platform=2&version=v&page=1&page_size=50.
     */
    @GET("/sync/folders")
    List<Folder> getFolderList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * The folders go out as one JSON array; an empty list still makes the request, with [] as its
     * body.
     */
    @POST("/sync/folders")
    Response updateFolderList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Folder> list);

    /**
     * A null counter is dropped from the query string instead of being sent empty, because
     * Retrofit skips null query values.
     */
    @GET("/sync/skillgroups")
    List<SkillGroup> getSkillGroupList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * A non-2xx status throws a RetrofitError, so an upload that returns normally got a 2xx
     * answer.
     */
    @POST("/sync/skillgroups")
    Response updateSkillGroupList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<SkillGroup> list);

    /**
     * Each call yields a single page of standard groups, so reading every changed row takes one
     * call per page.
     */
    @GET("/sync/standardgroups")
    List<StandardGroup> getStandardGroupList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * The element type of the list fixes the JSON shape of each standard group sent in the body.
     */
    @POST("/sync/standardgroups")
    Response updateStandardGroupList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<StandardGroup> list);

    /**
     * page and page_size are primitive ints and so are always in the query, unlike the String
     * values, which drop out when null.
     */
    @GET("/sync/skills")
    List<Skill> getSkillList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads the device's changed skills; arguments go platform, version, counter, then the list.
     */
    @POST("/sync/skills")
    Response updateSkillList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Skill> list);

    /**
     * Returns one page of the standards changed after the counter, each parsed into a Standard.
     */
    @GET("/sync/standards")
    List<Standard> getStandardList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * The path matches the GET; only the HTTP method tells the download from this upload.
     */
    @POST("/sync/standards")
    Response updateStandardList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Standard> list);

    /**
     * StandardSkill rows have their own path and paging, separate from /sync/skills and
     * /sync/standards.
     */
    @GET("/sync/standardskills")
    List<StandardSkill> getStandardSkillList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * The body is a JSON array of StandardSkill objects; the answer body is not parsed.
     */
    @POST("/sync/standardskills")
    Response updateStandardSkillList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<StandardSkill> list);

    /**
     * Paged like every entity download; the counter string passes through as given.
     */
    @GET("/sync/marktypes")
    List<MarkType> getMarkTypeList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Throws a RetrofitError on a network failure or any non-2xx status instead of returning.
     */
    @POST("/sync/marktypes")
    Response updateMarkTypeList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<MarkType> list);

    /**
     * Mark type values are downloaded on their own path, apart from the mark types above.
     */
    @GET("/sync/marktypevalues")
    List<MarkTypeValue> getMarkTypeValueList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Same argument order as every upload here: platform, version, counter, then the list as the
     * body.
     */
    @POST("/sync/marktypevalues")
    Response updateMarkTypeValueList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<MarkTypeValue> list);

    /**
     * Conditional values come one page per call, parsed into ConditionalValue objects.
     */
    @GET("/sync/conditionalvalues")
    List<ConditionalValue> getConditionalValueList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends the changed conditional values as one JSON array; the raw Response is returned.
     */
    @POST("/sync/conditionalvalues")
    Response updateConditionalValueList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<ConditionalValue> list);

    /**
     * Rubrics are paged from /sync/rubrics; their columns, rows and values each have a separate
     * pair of calls below.
     */
    @GET("/sync/rubrics")
    List<Rubric> getRubricList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads rubrics only; their columns, rows and values go through their own upload calls.
     */
    @POST("/sync/rubrics")
    Response updateRubricList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Rubric> list);

    /**
     * Example: getRubricColumnList("5", 2, v, 0, 100) requests
     * /sync/rubriccolumns?counter=5&platform=2&version=v&page=0&page_size=100.
     */
    @GET("/sync/rubriccolumns")
    List<RubricColumn> getRubricColumnList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts RubricColumn rows changed on the device, with the counter after platform and version.
     */
    @POST("/sync/rubriccolumns")
    Response updateRubricColumnList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<RubricColumn> list);

    /**
     * Returns one page of RubricRow objects changed after the counter.
     */
    @GET("/sync/rubricrows")
    List<RubricRow> getRubricRowList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends the changed rubric rows; a non-2xx answer is thrown, not returned.
     */
    @POST("/sync/rubricrows")
    Response updateRubricRowList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<RubricRow> list);

    /**
     * Rubric values are paged like the other rubric parts, on /sync/rubricvalues.
     */
    @GET("/sync/rubricvalues")
    List<RubricValue> getRubricValueList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * The body is a JSON array of RubricValue objects; only the status is used.
     */
    @POST("/sync/rubricvalues")
    Response updateRubricValueList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<RubricValue> list);

    /**
     * Returns one page of Group objects, the same type that updateGroupsLastOpened posts.
     */
    @GET("/sync/groups")
    List<Group> getGroupList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads changed groups under the given counter, as a single JSON array.
     */
    @POST("/sync/groups")
    Response updateGroupList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Group> list);

    /**
     * The method name is singular, but the path and element type are the plural grouplessons and
     * GroupLessons, and the upload is named updateGroupLessonsList.
     */
    @GET("/sync/grouplessons")
    List<GroupLessons> getGroupLessonList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts the list of GroupLessons; an empty list still sends [].
     */
    @POST("/sync/grouplessons")
    Response updateGroupLessonsList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<GroupLessons> list);

    /**
     * Tabs are paged on /sync/tabs and parsed into Tab objects.
     */
    @GET("/sync/tabs")
    List<Tab> getTabList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends changed tabs; the platform, version and counter queries come before the body.
     */
    @POST("/sync/tabs")
    Response updateTabList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Tab> list);

    /**
     * Full student rows, paged; getStudentPictureList also returns Student, but from the picture
     * path and without page parameters.
     */
    @GET("/sync/students")
    List<Student> getStudentList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads changed Student objects as a JSON array; any picture data travels through the
     * student picture calls.
     */
    @POST("/sync/students")
    Response updateStudentList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Student> list);

    /**
     * Returns one page of StudentGroup objects changed after the counter.
     */
    @GET("/sync/studentgroups")
    List<StudentGroup> getStudentGroupList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * The StudentGroup list is the body; the answer body is not read.
     */
    @POST("/sync/studentgroups")
    Response updateStudentGroupList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<StudentGroup> list);

    /**
     * Column configs are paged from /sync/columnconfigs; their skill, standard and external links
     * each have their own calls below.
     */
    @GET("/sync/columnconfigs")
    List<ColumnConfig> getColumnConfigList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends changed ColumnConfig rows; a non-2xx status throws a RetrofitError.
     */
    @POST("/sync/columnconfigs")
    Response updateColumnConfigList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<ColumnConfig> list);

    /**
     * Returns one page of ColumnValue objects changed after the counter.
     */
    @GET("/sync/columnvalues")
    List<ColumnValue> getColumnValueList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads changed column values with the counter after platform and version.
     */
    @POST("/sync/columnvalues")
    Response updateColumnValueList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<ColumnValue> list);

    /**
     * ColumnValueExt rows use a path of their own, separate from /sync/columnvalues.
     */
    @GET("/sync/columnvalueexts")
    List<ColumnValueExt> getColumnValueExtList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts the ColumnValueExt list as one JSON array; only the status matters.
     */
    @POST("/sync/columnvalueexts")
    Response updateColumnValueExtList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<ColumnValueExt> list);

    /**
     * Rubric marks are paged on /sync/rubricmarks, apart from the rubric values.
     */
    @GET("/sync/rubricmarks")
    List<RubricMark> getRubricMarkList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends the changed RubricMark rows; a failure arrives as a RetrofitError.
     */
    @POST("/sync/rubricmarks")
    Response updateRubricMarkList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<RubricMark> list);

    /**
     * Returns one page of ColorRange objects changed after the counter.
     */
    @GET("/sync/colorranges")
    List<ColorRange> getColorRangeList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads color ranges under the counter; an empty list still makes the request.
     */
    @POST("/sync/colorranges")
    Response updateColorRangeList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<ColorRange> list);

    /**
     * Value ranges come one page per call, parsed into ValueRange objects.
     */
    @GET("/sync/valueranges")
    List<ValueRange> getValueRangeList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends the ValueRange list as the body, with the counter last among the queries.
     */
    @POST("/sync/valueranges")
    Response updateValueRangeList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<ValueRange> list);

    /**
     * Events are paged from /sync/events.
     */
    @GET("/sync/events")
    List<Event> getEventList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads changed events; the raw Response is returned since its body is not parsed.
     */
    @POST("/sync/events")
    Response updateEventList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Event> list);

    /**
     * Returns one page of Note objects changed after the counter.
     */
    @GET("/sync/notes")
    List<Note> getNoteList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts the changed notes as a JSON array.
     */
    @POST("/sync/notes")
    Response updateNoteList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Note> list);

    /**
     * File here is the model class imported from the app's model package, not java.io.File, which
     * is not imported.
     */
    @GET("/sync/files")
    List<File> getFileList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads the model File records, not file contents; the body is their JSON array.
     */
    @POST("/sync/files")
    Response updateFileList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<File> list);

    /**
     * Seating plans are paged on /sync/seatingplans, and their seats have a separate pair of calls
     * below.
     */
    @GET("/sync/seatingplans")
    List<SeatingPlan> getSeatingPlanList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends changed seating plans; seats go through updateSeatList.
     */
    @POST("/sync/seatingplans")
    Response updateSeatingPlanList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<SeatingPlan> list);

    /**
     * Returns one page of Seat objects changed after the counter.
     */
    @GET("/sync/seats")
    List<Seat> getSeatList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts the Seat list; a non-2xx answer is thrown, not returned.
     */
    @POST("/sync/seats")
    Response updateSeatList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Seat> list);

    /**
     * Labels are paged like the other entities, on /sync/labels.
     */
    @GET("/sync/labels")
    List<Label> getLabelList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads changed labels with platform, version and counter as queries.
     */
    @POST("/sync/labels")
    Response updateLabelList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Label> list);

    /**
     * Returns one page of PlanningUnit objects; plannings, sections and activities each have their
     * own pair below.
     */
    @GET("/sync/planningunits")
    List<PlanningUnit> getPlanningUnitList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends the changed planning units as one JSON array.
     */
    @POST("/sync/planningunits")
    Response updatePlanningUnitList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<PlanningUnit> list);

    /**
     * Plannings come one page per call from /sync/plannings.
     */
    @GET("/sync/plannings")
    List<Planning> getPlanningList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads changed Planning rows under the given counter.
     */
    @POST("/sync/plannings")
    Response updatePlanningList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<Planning> list);

    /**
     * Returns one page of PlanningSection objects changed after the counter.
     */
    @GET("/sync/planningsections")
    List<PlanningSection> getPlanningSectionList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts the changed planning sections; only the status is used.
     */
    @POST("/sync/planningsections")
    Response updatePlanningSectionList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<PlanningSection> list);

    /**
     * Planning section activities are paged on a path of their own,
     * /sync/planningsectionactivities.
     */
    @GET("/sync/planningsectionactivities")
    List<PlanningSectionActivity> getPlanningSectionActivityList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends the PlanningSectionActivity list as the body.
     */
    @POST("/sync/planningsectionactivities")
    Response updatePlanningSectionActivityList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<PlanningSectionActivity> list);

    /**
     * FileRelation rows are paged separately from the File records on /sync/files.
     */
    @GET("/sync/filerelations")
    List<FileRelation> getFileRelationList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads changed file relations as one JSON array.
     */
    @POST("/sync/filerelations")
    Response updateFileRelationList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<FileRelation> list);

    /**
     * Returns one page of GroupSkill objects from /sync/groupskills.
     */
    @GET("/sync/groupskills")
    List<GroupSkill> getGroupSkillList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts changed GroupSkill rows; a failure surfaces as a RetrofitError.
     */
    @POST("/sync/groupskills")
    Response updateGroupSkillList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<GroupSkill> list);

    /**
     * ColumnConfigSkill rows come from their own path, apart from the column configs.
     */
    @GET("/sync/columnconfigskills")
    List<ColumnConfigSkill> getColumnConfigSkillList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends the ColumnConfigSkill list with the counter after platform and version.
     */
    @POST("/sync/columnconfigskills")
    Response updateColumnConfigSkillList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<ColumnConfigSkill> list);

    /**
     * Returns one page of RubricRowSkill objects changed after the counter.
     */
    @GET("/sync/rubricrowskills")
    List<RubricRowSkill> getRubricRowSkillList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads changed rubric row skills; the answer body is not parsed.
     */
    @POST("/sync/rubricrowskills")
    Response updateRubricRowSkillList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<RubricRowSkill> list);

    /**
     * Group standards are paged on /sync/groupstandards.
     */
    @GET("/sync/groupstandards")
    List<GroupStandard> getGroupStandardList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts the GroupStandard list as a JSON array.
     */
    @POST("/sync/groupstandards")
    Response updateGroupStandardList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<GroupStandard> list);

    /**
     * ColumnConfigStandard rows have their own path and paging.
     */
    @GET("/sync/columnconfigstandards")
    List<ColumnConfigStandard> getColumnConfigStandardList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends changed column config standards under the given counter.
     */
    @POST("/sync/columnconfigstandards")
    Response updateColumnConfigStandardList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<ColumnConfigStandard> list);

    /**
     * Returns one page of RubricRowStandard objects from /sync/rubricrowstandards.
     */
    @GET("/sync/rubricrowstandards")
    List<RubricRowStandard> getRubricRowStandardList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads the RubricRowStandard list; a non-2xx status throws.
     */
    @POST("/sync/rubricrowstandards")
    Response updateRubricRowStandardList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<RubricRowStandard> list);

    /**
     * Work groups are paged on /sync/workgroups; their student group links have a separate pair
     * below.
     */
    @GET("/sync/workgroups")
    List<WorkGroup> getWorkGroupList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends changed WorkGroup rows as one JSON array.
     */
    @POST("/sync/workgroups")
    Response updateWorkGroupList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<WorkGroup> list);

    /**
     * Returns one page of WorkGroupStudentGroup objects changed after the counter.
     */
    @GET("/sync/workgroupstudentgroups")
    List<WorkGroupStudentGroup> getWorkGroupStudentGroupList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts the WorkGroupStudentGroup list; only the status is used.
     */
    @POST("/sync/workgroupstudentgroups")
    Response updateWorkGroupStudentGroupList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<WorkGroupStudentGroup> list);

    /**
     * GroupExternal rows are paged on their own path, /sync/groupexternals.
     */
    @GET("/sync/groupexternals")
    List<GroupExternal> getGroupExternalList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Uploads changed GroupExternal rows with the usual three queries.
     */
    @POST("/sync/groupexternals")
    Response updateGroupExternalList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<GroupExternal> list);

    /**
     * Returns one page of StudentGroupExternal objects changed after the counter.
     */
    @GET("/sync/studentgroupexternals")
    List<StudentGroupExternal> getStudentGroupExternalList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends the StudentGroupExternal list as the body.
     */
    @POST("/sync/studentgroupexternals")
    Response updateStudentGroupExternalList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<StudentGroupExternal> list);

    /**
     * ColumnConfigExternal rows come from /sync/columnconfigexternals, one page per call.
     */
    @GET("/sync/columnconfigexternals")
    List<ColumnConfigExternal> getColumnConfigExternalList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Posts the changed ColumnConfigExternal rows; the raw Response is returned.
     */
    @POST("/sync/columnconfigexternals")
    Response updateColumnConfigExternalList(@Query("platform") int platform, @Query("version") String version,
            @Query("counter") String serverCounter, @Body List<ColumnConfigExternal> list);

    // STUDENT PICTURES

    /**
     * The students whose picture changed on the server after the given counter.
     */
    @GET("/sync/studentpictures")
    List<Student> getStudentPictureList(@Query("counter") String serverCounter, @Query("platform") int platform,
            @Query("version") String version);

    /**
     * A zip of the pictures of the given students.
     *
     * @param studentGuids student guids separated by ';'
     */
    @GET("/sync/studentpictures/zip")
    Response getStudentPictureZip(@Query("platform") int platform, @Query("version") String version,
            @Query("guids") String studentGuids);

    /**
     * The body is a list of the nested SyncStudentPictureUpload data class; unlike the sync
     * uploads, no platform, version or counter is sent.
     */
    @POST("/sync/studentpictures")
    Response updateStudentPictureInfo(@Body List<SyncStudentPictureUpload.SyncStudentPictureUploadData> studentPictureUploadDataList);

    // GROUPS

    @GET("/groups/{groupGuid}/users")
    List<UserBasic> getGroupUsers(@Path("groupGuid") String groupGuid);

    /**
     * Sends whole Group objects as the body, unlike archiveGroups, which sends only guid maps; no
     * platform or version is attached.
     */
    @POST("/groups/lastopened")
    Response updateGroupsLastOpened(@Body List<Group> groupList);

    /**
     * Each map holds a group's guid under "guid"; the answer lists the groups archived.
     */
    @POST("/groups/archive")
    List<Map<String, Object>> archiveGroups(@Body List<Map<String, Object>> groupGuids);

    /**
     * Each map holds a group's guid under "guid"; the answer lists the groups unarchived.
     */
    @POST("/groups/unarchive")
    List<Map<String, Object>> unarchiveGroups(@Body List<Map<String, Object>> groupGuids);

    /**
     * Acts on one group named in the path, which Retrofit URL-encodes; for example guid abc with
     * platform 2 requests /groups/abc/cloudarchive?platform=2&version=v.
     */
    @POST("/groups/{groupGuid}/cloudarchive")
    Response cloudArchiveGroup(@Path("groupGuid") String groupGuid, @Query("platform") int platform,
            @Query("version") String version);

}
