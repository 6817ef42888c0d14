/*
 * Serializable data holder, through BaseInfo, for one props entry: a string key plus the
 * need_times, shared_times and status integers. Each is read and written only through its plain
 * getter and setter, with no checks.
 */
package com.wellatra.mjsdk.request.responseBean;

public class PropsBean extends BaseInfo
{

	private String props_key;

	private int need_times;

	private int shared_times;

	private int status;


	public String getProps_key()
	{
		return props_key;
	}


	public void setProps_key(String props_key)
	{
		this.props_key = props_key;
	}


	public int getNeed_times()
	{
		return need_times;
	}


	public void setNeed_times(int need_times)
	{
		this.need_times = need_times;
	}


	public int getShared_times()
	{
		return shared_times;
	}


	public void setShared_times(int shared_times)
	{
		this.shared_times = shared_times;
	}


	public int getStatus()
	{
		return status;
	}


	public void setStatus(int status)
	{
		this.status = status;
	}
}
