/*
 * Holds one sent group message parsed from a server JSON object. It can write the message back as
 * JSON with the same keys, and it fetches the message's report from the server. The report request
 * uses credentials that only authenticate copies from a Hog of the same group, so authenticate
 * must succeed before getGmReport.
 */
package com.calteno;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a group message.
 */
public class GroupMessage
{
	private int messageId;
	private int groupId;
	private int hogId;
	private int pnLevel;
	private String title;
	private String body;
	private String dateSent;
	private String startDate;
	private String endDate;
	private int gmRecipients;
	private int pnRecipients;
	private int showToFutureUsers;
	/**
	 * Stays an empty array when the JSON has no subGroups array.
	 */
	private JSONArray subGroups = new JSONArray();
	
	// Credentials set by authenticate().
	private String username;
	private String password;
	
	public GroupMessage(JSONObject json)
	{
		// Parsing stops silently at the first missing or mistyped key: fields read so far keep
		// their values, later ones keep Java defaults, and no exception reaches the caller.
		try
		{
			this.messageId = json.getInt("MessageID");
			this.groupId = json.getInt("GroupID");
			this.hogId = json.getInt("HogID");
			this.pnLevel = json.getInt("PNLevel");
			this.title = json.getString("Title");
			this.body = json.getString("Body");
			this.dateSent = json.getString("DateSent");
			this.startDate = json.getString("StartDate");
			this.endDate = json.getString("EndDate");
			this.gmRecipients = json.getInt("GMRecipients");
			this.pnRecipients = json.getInt("PNRecipients");
			this.showToFutureUsers = json.getInt("ShowToFutureUsers");
			
			// optJSONArray returns null when the key is absent or is not an array, and the check
			// below replaces that with an empty array.
			this.subGroups = json.optJSONArray("subGroups");
			
			if (subGroups == null)
				subGroups = new JSONArray();
		}
		catch(Exception e) { }
	}
	
	/**
	 * Get the message's unique ID.
	 * @return The message ID.
	 */
	public int getMessageId() { return messageId; }
	
	/**
	 * Authenticate the message with a HOG object.
	 * @return Whether the authentication succeeded.
	 */
	public boolean authenticate(Hog hog)
	{
		// The HOG does not belong to this group.
		if (hog.getGroupId() != this.groupId) 
			return false;
		else
		{
			// Copied only when the Hog's group matches this message's GroupID.
			this.username = hog.getUsername();
			this.password = hog.getPassword();
			
			return true;
		}
	}
	
	/**
	 * Get the message's push notification level.
	 * @return The level.
	 */
	public int getPnLevel() { return pnLevel; }
	
	/**
	 * Get the message's title.
	 * @return The title.
	 */
	public String getTitle() { return title; }
	
	/**
	 * Get the message's body.
	 * @return The body.
	 */
	public String getBody() { return body; }
	
	/**
	 * Get the message's start date range.
	 * @return The start date.
	 */
	public String getStartDate() { return startDate; }
	
	/**
	 * Get the message's end date range.
	 * @return The end date.
	 */
	public String getEndDate() { return endDate; }
	
	/**
	 * Get the message's number of PN recipients.
	 * @return The number of recipients.
	 */
	public int getPnRecipients() { return pnRecipients; }
	
	/**
	 * Converts the message object to JSON object.
	 * @return The JSON object.
	 */
	public JSONObject toJson()
	{
		JSONObject jsonObject = new JSONObject();
		
		try 
		{
			// The keys mirror the ones the constructor reads, so an object written here can be
			// parsed back into a message.
			jsonObject.put("MessageID", messageId);
			jsonObject.put("GroupID", groupId);
			jsonObject.put("HogID", hogId);
			jsonObject.put("PNLevel", pnLevel);
			jsonObject.put("Title", title);
			jsonObject.put("Body", body);
			jsonObject.put("DateSent", dateSent);
			jsonObject.put("StartDate", startDate);
			jsonObject.put("EndDate", endDate);
			jsonObject.put("GMRecipients", gmRecipients);
			jsonObject.put("PNRecipients", pnRecipients);
			jsonObject.put("ShowToFutureUsers", showToFutureUsers);
			jsonObject.put("subGroups", subGroups);
			
			if (subGroups == null)
				subGroups = new JSONArray();
		}
		catch (Exception e) { }
		
		return jsonObject;
	}
	
	/**
	 * Gets the report for the message.
	 * @return The data from which the report is to be generated.
	 */
	public JSONObject getGmReport()
	{
		Object result;

		try
		{
			// The message ID forms the last path segment; without a prior successful authenticate,
			// both credentials are null.
			result = ServerClient.getWithCredentials("https://api.example/Server/index.php/hogbases/getGMReport/" + messageId, this.username, this.password, new String[0], new String[0]);
			result = ServerClient.parseServerResponse(result);
		}
		catch(Exception e) { result = "Android Error : " + e.getMessage(); }
			
		// Error text gives null; otherwise the parsed reply is returned as a JSONObject.
		return result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : ") ? null : (JSONObject) result;
	}
}
