/*
 * Holds one group's settings, parsed from a server JSON object, and sends the group's server
 * requests using credentials copied from a matching Hog. The constructor fills every setting field
 * at once. After that, authenticate must succeed before the report, log, barcode, history, message
 * and password requests, because each of them sends the stored username and password. Every
 * request treats a reply whose text starts with "Server Error : " or "Android Error : " as a
 * failure, and turns it into null, an empty array or the error text. The sub-group list is kept
 * apart from the parsed data: it starts empty, is replaced by setSubGroups and is edited in place
 * by the rename and remove methods.
 */
package com.calteno;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a group.
 */
public class Group
{
	private int groupId;
	private String groupName;
	private String groupPicture;
	private String groupCardPicture;
	/**
	 * Boolean settings decoded from the JSON are true only when the server sent the string "1";
	 * any other text, such as "0", gives false.
	 */
	private boolean passwordProtected;
	private String genericPassword;
	private int validationTime;
	private boolean isFree;
	private boolean joinable;
	private boolean findable;
	/**
	 * A value of 0 or less means no cap on members, because getNewUserRestriction reports a full
	 * group only when this is positive and memberCounter has reached it.
	 */
	private int maxMembers;
	private int numberStartsFrom;
	private int memberCounter;
	private int threshold;
	private int gmsPerTime;
	private String periodOfTime;
	private int maxActiveGMs;
	private String createDate;
	private String phoneNum;
	private String activityHours;
	private String description;
	private String location;
	private String city;
	private String area;
	private String country;
	private String facebookLink;
	/**
	 * Each of the following Loc strings is stored exactly as sent and is never interpreted by this
	 * class beyond being returned by its getter.
	 */
	private String userFacePicLoc;
	private String userNameLoc;
	private String userGroupIdLoc;
	private String expirationLoc;
	private String idCardLoc;
	private String userBirthdayLoc;
	private String userAnniversaryLoc;
	private String userGenderLoc;
	private String userPhoneLoc;
	private String userEmailLoc;
	private String userBarcodeLoc;
	private String userJoinDateEditableLoc;
	private String userNoteShownLoc;
	private String userLastNameEditableLoc;
	private String userAddr1EditableLoc;
	private String userAddr2EditableLoc;
	private String userZipEditableLoc;
	private String userNote2EditableLoc;
	/**
	 * When true, allowsNewUsers returns false even if joinable is set.
	 */
	private boolean suspended;
	private int plan;
	private boolean isMessagesSubGroups;
	/**
	 * Not read from the constructor's JSON; it starts as an empty array so the sub-group methods
	 * work before setSubGroups is called.
	 */
	private JSONArray subGroups = new JSONArray();

	/**
	 * Null until authenticate succeeds; every server request in this class sends these two values
	 * as its credentials.
	 */
	private String username;
	private String password;

	public Group(JSONObject json)
	{
		// Any missing key, or any value that cannot be read as the requested type, aborts the
		// whole parse; the exception is wrapped so callers see one IllegalArgumentException with
		// the cause attached.
		try
		{
			this.groupId = json.getInt("GroupID");
			this.groupName = json.getString("GroupName");
			this.groupPicture = json.getString("GroupPicture");
			this.groupCardPicture = json.getString("GroupCardPicture");
			this.passwordProtected = json.getString("PasswordProtected").equals("1");
			this.genericPassword = json.getString("GenericPassword");
			this.validationTime = json.getInt("ValidationTime");
			this.isFree = json.getString("IsFree").equals("1");
			this.joinable = json.getString("Joinable").equals("1");
			this.findable = json.getString("Findable").equals("1");
			this.maxMembers = json.getInt("MaxMembers");
			this.numberStartsFrom = json.getInt("NumberStartsFrom");
			this.memberCounter = json.getInt("MemberCounter");
			this.threshold = json.getInt("Threshold");
			this.gmsPerTime = json.getInt("GMsPerTime");
			this.periodOfTime = json.getString("PeriodOfTime");
			this.maxActiveGMs = json.getInt("MaxActiveGMs");
			this.createDate = json.getString("CreateDate");
			this.phoneNum = json.getString("PhoneNum");
			this.activityHours = json.getString("ActivityHours");
			this.description = json.getString("Description");
			this.location = json.getString("Location");
			this.city = json.getString("City");
			this.area = json.getString("Area");
			this.country = json.getString("Country");
			this.facebookLink = json.getString("FacebookLink");
			this.userFacePicLoc = json.getString("UserFacePicLoc");
			this.userNameLoc = json.getString("UserNameLoc");
			this.userGroupIdLoc = json.getString("UserGroupIDLoc");
			this.expirationLoc = json.getString("ExpirationLoc");
			this.idCardLoc = json.getString("IDCardLoc");
			this.userBirthdayLoc = json.getString("UserBirthdayLoc");
			this.userAnniversaryLoc = json.getString("UserAnniversaryLoc");
			this.userGenderLoc = json.getString("UserGenderLoc");
			this.userPhoneLoc = json.getString("UserPhoneLoc");
			this.userEmailLoc = json.getString("UserEmailLoc");
			this.userBarcodeLoc = json.getString("UserBarcodeLoc");
			this.userJoinDateEditableLoc = json.getString("UserJoinDateEditableLoc");
			this.userNoteShownLoc = json.getString("UserNoteShownLoc");
			this.userLastNameEditableLoc = json.getString("UserLastNameEditableLoc");
			this.userAddr1EditableLoc = json.getString("UserAddr1EditableLoc");
			this.userAddr2EditableLoc = json.getString("UserAddr2EditableLoc");
			this.userZipEditableLoc = json.getString("UserZipEditableLoc");
			this.userNote2EditableLoc = json.getString("UserNote2EditableLoc");
			this.plan = json.getInt("Plan");
			this.suspended = json.getString("Suspended").equals("1");
			// Unlike the string flags above, this one is read with getInt and is true only for the
			// value 1.
			this.isMessagesSubGroups = json.getInt("IsMessagesSubGroups") == 1;
		}
		catch (Exception e) { throw new IllegalArgumentException("Incomplete group data", e); }
	}

	/**
	 * Encodes an image as a base64 string. 
	 * 
	 * @param image The image.
	 * @return The base64 string representing the image.
	 */
	private static String encodeBitmap(Bitmap image) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		// Compresses to JPEG at quality 25 out of 100, giving up image detail for a smaller
		// upload.
		image.compress(Bitmap.CompressFormat.JPEG, 25, baos);

		byte[] b = baos.toByteArray();
		// Base64.DEFAULT wraps its output with line breaks, so a larger image becomes multi-line
		// text.
		String encodedImage = Base64.encodeToString(b, Base64.DEFAULT); 

		return encodedImage;
	}

	/**
	 * Returns an Excel report for the group.
	 * @return The report as a byte array.
	 */
	public byte[] getGroupReportExcel()
	{
		try
		{
			// No extra parameters are sent; the request carries only the stored credentials.
			Object result = ServerClient.postForBytes("https://api.example/Server/index.php/hogbases/getGroupReportExcel", username, password, new String[0], new String[0]);

			// The reply is checked as text first, and either error prefix gives null. Anything
			// else must be a byte[]; a result of another type fails the cast, is caught below and
			// also gives null.
			if (result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : "))
				return null;
			else
				return (byte[]) result;
		}
		catch(Exception e) { return null; }
	}

	/**
	 * Get an activity log of the group.
	 * @return The activity log.
	 */
	public JSONArray getActivityLog()
	{
		try
		{
			Object result = ServerClient.postWithCredentials("https://api.example/Server/index.php/hogbases/getActivityLog", username, password, new String[0], new String[0]);
			result = ServerClient.parseServerResponse(result);

			// Success needs the parsed reply to be a JSONArray; error text, or a reply of any
			// other type that fails the cast, ends in null.
			if (result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : "))
				return null;
			else
				return (JSONArray) result;
		}
		catch(Exception e) { return null; }
	}

	/**
	 * Returns the group's barcode. Returns null on failure.
	 * @return The barcode.
	 */
	public String getBarcode()
	{
		try
		{
			// The group's numeric ID becomes part of the request path, alongside the stored
			// credentials.
			Object result = ServerClient.getWithCredentials("https://api.example/Server/index.php/hogbases/groups/" + groupId + "/barcode", username, password, new String[0], new String[0]);
			result = ServerClient.parseServerResponse(result);

			if (result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : "))
				return null;
			else
				return (String) result;
		}
		catch(Exception e) { return null; }
	}

	/**
	 * Returns the group's unique ID.
	 * @return The group ID.
	 */
	public int getGroupId() { return this.groupId; }

	/**
	 * Generate a membership password.
	 * @param image The member's image.
	 * @param userName The member's username.
	 * @param idCard The member's ID card.
	 * @param birthday The member's birthday.
	 * @param anniversary The member's anniversary.
	 * @param phoneNumber The member's phone number.
	 * @param email The member's e-mail.
	 * @param barcode The member's barcode.
	 * @param joinDate The member's joining date.
	 * @param note The member's first note.
	 * @param lastName The member's last name.
	 * @param address1 The first address line of the member.
	 * @param address2 The second address line of the member. 
	 * @param zipCode The member's ZIP code.
	 * @param note2 The member's second note.
	 * @param gender The member's gender.
	 * @param groupId The group ID to which the member belongs.
	 * @param expirationDate The membership's expiration date.
	 * @return The generated password, or the error message.
	 */
	public String generatePassword(Bitmap image, String userName, String idCard, String birthday, String anniversary, String phoneNumber, String email, String barcode, String joinDate, String note, String lastName, String address1, String address2, String zipCode, String note2, String gender, String groupId, String expirationDate)
	{
		Object result;

		try
		{
			// Builds one JSON object that holds every member field; a null argument leaves its key
			// out, since JSONObject.put with a null value removes the mapping.
			JSONObject userJson = new JSONObject();

			// A missing image is sent as an empty string, so the Picture key is always present.
			if (image != null)
				userJson.put("Picture", encodeBitmap(image));
			else
				userJson.put("Picture", "");

			userJson.put("Username", userName);
			userJson.put("IDCard", idCard);
			userJson.put("UserBirthday", birthday);
			userJson.put("UserAnniversary", anniversary);
			userJson.put("UserPhone", phoneNumber);
			userJson.put("UserEmail", email);
			userJson.put("UserBarcode", barcode);
			userJson.put("UserJoinDateEditable", joinDate);
			userJson.put("UserNoteShown", note);
			userJson.put("UserLastNameEditable", lastName);
			userJson.put("UserAddr1Editable", address1);
			userJson.put("UserAddr2Editable", address2);
			userJson.put("UserZipEditable", zipCode);
			userJson.put("UserNote2Editable", note2);
			userJson.put("UserGender", gender);
			// This is the groupId parameter, a string from the caller, not this object's groupId
			// field.
			userJson.put("UserGroupID", groupId);
			userJson.put("Expiration", expirationDate);

			// The whole member object travels as one form field named obj, whose value is the JSON
			// text prefixed with "FromAndroid.".
			result = ServerClient.postWithCredentialsEncoded("https://api.example/Server/index.php/hogbases/generatePassword", this.username, this.password, new String[] { "obj" }, new String[] { "FromAndroid." + userJson.toString() }, true);
			result = ServerClient.parseServerResponse(result);
		}
		catch (Exception e) { result = "Android Error : " + e.getMessage(); }

		// A successful reply and an error both come back as text; callers tell them apart by the
		// "Server Error : " and "Android Error : " prefixes, and an exception above produces
		// "Android Error : " followed by its message.
		return result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : ") ? result.toString() : result.toString();
	}

	/**
	 * Renames a sub group.
	 * 
	 * @param subGroupId ID of the sub group to be renamed
	 * @param subGroupName The new name for the sub group
	 */
	public void renameSubGroup(String subGroupId, String subGroupName)
	{
		// Linear scan that compares SubGroupId as a string; an entry without that key reads as an
		// empty string. The match is renamed in place, so arrays already handed out by
		// getSubGroups see the new name; with no match nothing changes.
		for (int i = 0; i < subGroups.length(); i++)
		{
			JSONObject subGroup = subGroups.optJSONObject(i);
			
			if (subGroups.optJSONObject(i).optString("SubGroupId").equals(subGroupId))
			{
				try
				{
					subGroup.put("SubGroupName", subGroupName);
					// Returning here stops at the first match, even if later entries share the
					// same ID.
					return;
				}
				catch (JSONException e) { e.printStackTrace(); } 
			}
		}
	}

	/**
	 * Removes a sub group.
	 * 
	 * @param subGroupId ID of the sub group to be removed
	 */
	public void removeSubGroup(String subGroupId)
	{
		// Copies every entry whose SubGroupId differs, so all entries with the given ID are
		// dropped, not just the first one.
		JSONArray subGroupsAfterRemoval = new JSONArray();

		for (int i = 0; i < subGroups.length(); i++)
			if (!subGroups.optJSONObject(i).optString("SubGroupId").equals(subGroupId))
				subGroupsAfterRemoval.put(subGroups.optJSONObject(i));

		// The field now points at a new array; an array obtained earlier from getSubGroups still
		// holds the removed entries.
		subGroups = subGroupsAfterRemoval;
	}

	/**
	 * Notifies the group object that its sub groups have changed.
	 * 
	 * @param subGroups The new sub groups.
	 */
	public void setSubGroups(JSONArray subGroups)
	{
		// Keeps the caller's array itself, so later edits made by the caller or by renameSubGroup
		// show up on both sides.
		this.subGroups = subGroups;
	}

	/**
	 * Authenticate the group with a HOG object.
	 * @return Whether the authentication succeeded.
	 */
	public boolean authenticate(Hog hog)
	{
		// The HOG does not belong to this group.
		if (hog.getGroupId() != this.groupId) 
			return false;
		else
		{
			// Reached only when the Hog's group ID equals this group's; on a mismatch the previous
			// credentials, which may be null, stay as they were.
			this.username = hog.getUsername();
			this.password = hog.getPassword();

			return true;
		}
	}

	/**
	 * Gets the history of changes for the group.
	 * @param date The beginning of the date range for the history.
	 * @return Two rows: the date-times and the member counts at those times.
	 */
	public String[][] getHistory(String date)
	{
		Object result;

		try
		{
			// The caller's date string is passed unchanged as the since parameter.
			result = ServerClient.getWithCredentials("https://api.example/Server/index.php/hogbases/getGroupHistory", username, password, new String[] { "since" }, new String[] { date });
			result = ServerClient.parseServerResponse(result);
		}
		catch(Exception e) { result = "Android Error : " + e.getMessage(); }

		// Error text gives null. A reply that is not a JSONArray, or an entry missing DateTime or
		// MembersNumber, throws inside this block and also gives null.
		try
		{
			if (result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : "))
				return null;
			else
			{
				JSONArray jsonArray = (JSONArray)result;
				// Row 0 holds the DateTime strings and row 1 the MembersNumber values as decimal
				// text, one column per entry. For 3 entries the result is 2 by 3; an empty reply
				// gives two empty rows.
				String[][] arrayResult = new String[2][jsonArray.length()];

				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonObject = (JSONObject)jsonArray.get(i);
					arrayResult[0][i] = jsonObject.getString("DateTime");
					arrayResult[1][i] = jsonObject.getInt("MembersNumber") + "";
				}

				return arrayResult;
			}
		}
		catch(Exception e) { e.printStackTrace(); return null; }
	}

	/**
	 * Gets the report for the group.
	 * @return The data from which the report is to be generated.
	 */
	public JSONObject getGroupReport()
	{
		Object result;

		try
		{
			result = ServerClient.postWithCredentials("https://api.example/Server/index.php/hogbases/getGroupReport", username, password, new String[0], new String[0]);
			result = ServerClient.parseServerResponse(result);
		}
		catch (Exception e) { result = "Android Error : " + e.getMessage(); }

		return result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : ") ? null : (JSONObject) result;
	}

	/**
	 * Gets the GMs sent from the group.
	 * @return The array of messages.
	 */
	public GroupMessage[] getMessages()
	{
		GroupMessage[] messages;

		try
		{
			// Starts empty so that every failure path still returns an array; this method never
			// returns null.
			messages = new GroupMessage[0];

			Object result;

			try
			{
				result = ServerClient.postWithCredentials("https://api.example/Server/index.php/hogbases/getMessages", username, password, new String[0], new String[0]);
				result = ServerClient.parseServerResponse(result);
			}
			catch (Exception e) { result = "Android Error : " + e.getMessage(); }

			if (!result.toString().startsWith("Server Error : ") && !result.toString().startsWith("Android Error : "))
			{
				JSONArray messageArr = ((JSONArray)result);

				messages = new GroupMessage[messageArr.length()];

				for (int i = 0; i < messageArr.length(); i++)
				{
					JSONObject message = (JSONObject)messageArr.get(i);
					// Each message is built from its own JSON entry but gets no credentials here;
					// a caller must authenticate it with a Hog before requesting its report.
					messages[i] = new GroupMessage(message);
				}
			}
		}
		catch (Exception e) { messages = new GroupMessage[0]; }

		return messages;
	}

	/**
	 * Gets the group's validation time.
	 * @return The validation time.
	 */
	public int getValidationTime() { return validationTime; }

	/**
	 * Gets the name of the group.
	 * @return The group name.
	 */
	public String getGroupName() { return this.groupName; }

	/**
	 * Gets the location of the user's face picture in the server.
	 * @return The location.
	 */
	public String getUserFacePicLoc() { return userFacePicLoc; }

	/**
	 * Gets the location of the user's name in the server.
	 * @return The location.
	 */
	public String getUserNameLoc() { return userNameLoc; }

	/**
	 * Gets the location of the user's ID card in the server.
	 * @return The location.
	 */
	public String getIdCardLoc() { return idCardLoc; }

	/**
	 * Gets the location of the user's birthday in the server.
	 * @return The location.
	 */
	public String getUserBirthdayLoc() { return userBirthdayLoc; }
	
	/**
	 * Gets the location of the user's anniversary in the server.
	 * @return The location.
	 */
	public String getUserAnniversaryLoc() { return userAnniversaryLoc; }

	/**
	 * Gets the location of the user's gender in the server.
	 * @return The location.
	 */
	public String getUserGenderLoc() { return userGenderLoc; }
	
	/**
	 * Gets the location of the user's phone number in the server.
	 * @return The location.
	 */
	public String getUserPhoneLoc() { return userPhoneLoc; }

	/**
	 * Gets the location of the user's email in the server.
	 * @return The location.
	 */
	public String getUserEmailLoc() { return userEmailLoc; }

	/**
	 * Gets the location of the user's barcode in the server.
	 * @return The location.
	 */
	public String getUserBarcodeLoc() { return userBarcodeLoc; }

	/**
	 * Gets the location of the user's join date in the server.
	 * @return The location.
	 */
	public String getUserJoinDateEditableLoc() { return userJoinDateEditableLoc; }

	/**
	 * Gets the location of the user's shown note in the server.
	 * @return The location.
	 */
	public String getUserNoteShownLoc() { return userNoteShownLoc; }

	/**
	 * Gets the location of the user's last name in the server.
	 * @return The location.
	 */
	public String getUserLastNameEditableLoc() { return userLastNameEditableLoc; }

	/**
	 * Gets the location of the user's first address line in the server.
	 * @return The location.
	 */
	public String getUserAddr1EditableLoc() { return userAddr1EditableLoc; }

	/**
	 * Gets the location of the user's second address line in the server.
	 * @return The location.
	 */
	public String getUserAddr2EditableLoc() { return userAddr2EditableLoc; }

	/**
	 * Gets the location of the user's ZIP code in the server.
	 * @return The location.
	 */
	public String getUserZipEditableLoc() { return userZipEditableLoc; }

	/**
	 * Gets the location of the user's second note in the server.
	 * @return The location.
	 */
	public String getUserNote2EditableLoc() { return userNote2EditableLoc; }

	/**
	 * Is the group password-protected? 
	 * @return The result.
	 */
	public boolean isPasswordProtected() { return passwordProtected; }

	/**
	 * Gets the group's generic password.
	 * @return The password.
	 */
	public String getGenericPassword() { return genericPassword; }
	
	/**
	 * Gets the group's threshold value.
	 * @return The threshold value.
	 */
	public int getThreshold() { return threshold; }

	/**
	 * Are there messages specifically for sub groups?
	 * @return The result.
	 */
	public boolean isMessagesSubGroups() { return isMessagesSubGroups; }

	/**
	 * Retrieve a JSON array of the group's sub groups.
	 * @return The sub groups.
	 */
	public JSONArray getSubGroups() { return subGroups; }

	/**
	 * Does the group take new members? Not when it is closed to joining or suspended.
	 * @return The result.
	 */
	public boolean allowsNewUsers() { return joinable && !suspended; }

	/**
	 * Why no member may be added now, or "" when nothing stands in the way.
	 * @return The restriction.
	 */
	public String getNewUserRestriction() { return maxMembers > 0 && memberCounter >= maxMembers ? "The group is full" : ""; }
}
