/*
 * Holds one HOG account and its permissions, built either by logging in against the server or from
 * a JSON object. The login constructor stores the username and password it was given and takes
 * everything else from the server reply. Group and GroupMessage later copy those credentials
 * through authenticate. addHog and getGroup send requests with credentials, and toJson writes the
 * fields under the same keys the JSON constructor reads.
 */
package com.calteno;

import org.json.JSONObject;

/**
 * Represents a HOG.
 */
public class Hog
{
	private int hogId;
	private String username;
	private String password;
	private int groupId;
	private boolean canSendMessages;
	private boolean canUpdatePromotions;
	private boolean isAdmin;
	private String email;

	public Hog(String username, String password) throws Exception
	{
		Object result = "";
		
		try
		{
			// Get HOG
			result = ServerClient.postWithCredentials("https://api.example/Server/index.php/hogbases/getHOG", username, password, new String[0], new String[0]);
			result = ServerClient.parseServerResponse(result);
		}
		catch(Exception e) { result = "Android Error : " + e.getMessage(); }
		
		// Unlike the other classes, a failed login throws instead of returning null, with the
		// error text as the exception message. A reply missing one of the keys below also throws
		// from its getInt or getString call.
		if (result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : "))
			throw new Exception(result.toString());
		else
		{
			JSONObject json = ((JSONObject)result);

			this.hogId = json.getInt("HogID");
			// The credentials come from the arguments, not from the reply, so they are exactly
			// what the caller passed in.
			this.username = username;
			this.password = password;
			this.groupId = json.getInt("GroupID");
			// Permission flags are true only for the string "1".
			this.canSendMessages = json.getString("CanSendMessages").equals("1");
			this.canUpdatePromotions = json.getString("CanUpdatePromotions").equals("1");
			this.isAdmin = json.getString("IsAdmin").equals("1");
			this.email = json.getString("Email");
		}
	}

	public Hog(JSONObject json)
	{
		try 
		{
			// Unlike the login constructor, this one swallows a missing or mistyped key, leaving
			// that field and all later ones at Java defaults.
			this.hogId = json.getInt("HogID");
			this.username = json.getString("Username");
			this.password = json.getString("Password");
			this.groupId = json.getInt("GroupID");
			this.canSendMessages = json.getString("CanSendMessages").equals("1");
			this.canUpdatePromotions = json.getString("CanUpdatePromotions").equals("1");
			this.isAdmin = json.getString("IsAdmin").equals("1");
			this.email = json.getString("Email");
		}
		catch (Exception e) { }
	}

	/**
	 * Gets the unique ID of the HOG.
	 * @return The HOG ID.
	 */
	public int getHogId() { return hogId; }
	
	/**
	 * Add this HOG to the server.
	 * @param username The username to authenticate the request with.
	 * @param password The password to authenticate the request with.
	 * @return Whether the operation succeeded.
	 */
	public boolean addHog(String username, String password)
	{
		Object result;

		try
		{	
			// The request is signed with the arguments rather than this HOG's own credentials, and
			// it carries this HOG's JSON, password included, in the obj field.
			result = ServerClient.postWithCredentials("https://api.example/Server/index.php/hogbases/addNewHOG", username, password, new String[] { "obj" }, new String[] { toJson().toString() });
			result = ServerClient.parseServerResponse(result);
		}
		catch(Exception e) { result = "Android Error : " + e.getMessage(); }

		// Success means only that the reply text starts with neither error prefix.
		return !result.toString().startsWith("Server Error : ") && !result.toString().startsWith("Android Error : ");
	}
	
	/**
	 * Gets the group ID of the HOG.
	 * @return The group ID.
	 */
	public int getGroupId() { return groupId; }
	
	/**
	 * Gets the username of the HOG.
	 * @return The username.
	 */
	public String getUsername() { return username; }
	
	/**
	 * Gets the password of the HOG.
	 * @return The HOG password.
	 */
	public String getPassword() { return password; }
	
	/**
	 * Is the HOG allowed to send messages?
	 * @return The result.
	 */
	public boolean canSendMessages() { return canSendMessages; }
	
	/**
	 * Is the HOG allowed to update promotions?
	 * @return The result.
	 */
	public boolean canUpdatePromotions() { return canUpdatePromotions; }

	/**
	 * Is the HOG an admin?
	 * @return The result.
	 */
	public boolean isAdmin() { return isAdmin; }

	/**
	 * Get the HOG's parent group.
	 * @return The group.
	 */
	public Group getGroup()
	{
		Object result;

		try
		{	
			result = ServerClient.postWithCredentials("https://api.example/Server/index.php/hogbases/getGroup", username, password, new String[0], new String[0]);
			result = ServerClient.parseServerResponse(result);
		}
		catch(Exception e)
		{
			result = "Android Error : " + e.getMessage();
			e.printStackTrace();
		}

		// A parsed reply that is not a JSONObject, or one missing a group key, throws here instead
		// of yielding null; the Group constructor rejects incomplete data with
		// IllegalArgumentException.
		return result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : ") ? null : new Group((JSONObject)result);
	}
	
	/**
	 * Converts the HOG object to JSON object.
	 * @return The JSON object.
	 */
	public JSONObject toJson()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("HogID", this.hogId);
			jsonObject.put("Username", this.username);
			jsonObject.put("Password", this.password);
			jsonObject.put("GroupID", this.groupId);
			jsonObject.put("CanSendMessages", this.canSendMessages);
			jsonObject.put("CanUpdatePromotions", this.canUpdatePromotions);
			jsonObject.put("IsAdmin", this.isAdmin);
			jsonObject.put("Email", this.email);
		}
		catch (Exception e) { }

		return jsonObject;
	}
}
