/*
 * Pairs a JSON body with a ChabokCommunicateStatus; both fields are public and mutable.
 */
package com.lorredex.push;

import org.json.JSONObject;

class ChabokCommunicateEvent
{
  public JSONObject    data;
  public ChabokCommunicateStatus status;

  public ChabokCommunicateEvent(JSONObject data, ChabokCommunicateStatus status)
  {
    this.data = data;
    this.status = status;
  }
}
