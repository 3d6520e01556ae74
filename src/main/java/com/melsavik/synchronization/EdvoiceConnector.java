/*
 * Retrofit interface for POST calls that send marks, events, rubrics, messages and documents to a
 * whole group or to one student group, plus one call that uploads pending notifications. Each
 * brace segment in a path is filled from the matching @Path argument, and the @Body object is
 * serialized as the request body. The send calls return EdvoiceConnectorResponse, while the
 * pending-notification sync returns raw JSON. Because the methods have return values, Retrofit
 * runs them synchronously: they block and report failures as RetrofitError.
 */
package com.melsavik.synchronization;

import com.melsavik.model.PendingEdvoiceNotification;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public interface EdvoiceConnector {

    /**
     * E.g. groupGUID "g1" posts to /communications/groups/g1/appsendmarks, relative to the
     * adapter's endpoint.
     */
    @POST("/communications/groups/{groupGUID}/appsendmarks")
    public EdvoiceConnectorResponse sendMarks(@Path("groupGUID") String groupGUID,
                                              @Body EdvoiceSendMarkBodyData edvoiceSendMarkBodyData);

    @POST("/communications/groups/{groupGUID}/appsendeventgroup")
    public EdvoiceConnectorResponse sendEventGroup(@Path("groupGUID") String groupGUID,
                                                   @Body EdvoiceSendEventBodyData edvoiceSendEventBodyData);

    /**
     * Targets one student group inside the group; both GUIDs are required path parts.
     */
    @POST("/communications/groups/{groupGUID}/studentgroups/{studentGroupGUID}/appsendeventsingle")
    public EdvoiceConnectorResponse sendEventSingle(@Path("groupGUID") String groupGUID,
                                                    @Path("studentGroupGUID") String studentGroupGUID,
                                                    @Body EdvoiceSendEventBodyData edvoiceSendEventBodyData);

    @POST("/communications/groups/{groupGUID}/appsendrubrics")
    public EdvoiceConnectorResponse sendRubrics(@Path("groupGUID") String groupGUID,
                                                @Body EdvoiceSendRubricBodyData edvoiceSendRubricBodyData);

    /**
     * Sends to the whole group; sendMessageToStudentGroup below uses the same body for a single
     * student group.
     */
    @POST("/communications/groups/{groupGUID}/sendmessage")
    public EdvoiceConnectorResponse sendMessageToGroup(@Path("groupGUID") String groupGUID,
                                                       @Body EdvoiceSendMessageBodyData edvoiceSendMessageBodyData);

    @POST("/communications/groups/{groupGUID}/studentgroups/{studentGroupGUID}/sendmessage")
    public EdvoiceConnectorResponse sendMessageToStudentGroup(@Path("groupGUID") String groupGUID,
                                                              @Path("studentGroupGUID") String studentGroupGUID,
                                                              @Body EdvoiceSendMessageBodyData edvoiceSendMessageBodyData);

    /**
     * The document body extends the message body, so it carries message, title, mode and platform
     * plus the file.
     */
    @POST("/communications/groups/{groupGUID}/senddocument")
    public EdvoiceConnectorResponse sendDocumentToGroup(@Path("groupGUID") String groupGUID,
                                                        @Body EdvoiceSendDocumentBodyData edvoiceSendDocumentBodyData);

    @POST("/communications/groups/{groupGUID}/studentgroups/{studentGroupGUID}/senddocument")
    public EdvoiceConnectorResponse sendDocumentToStudentGroup(@Path("groupGUID") String groupGUID,
                                                               @Path("studentGroupGUID") String studentGroupGUID,
                                                               @Body EdvoiceSendDocumentBodyData edvoiceSendDocumentBodyData);

    /**
     * Sends the whole list in one request, and the reply comes back as an untyped JsonObject.
     */
    @POST("/pendingedvoicenotifications/sync")
    public JsonObject sendPendingEdvoiceNotifications(@Body List<PendingEdvoiceNotification> pendingEdvoiceNotificationsList);

}
