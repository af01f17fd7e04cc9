/*
 * Persists app settings as key-value pairs in the private SharedPreferences file "config" and
 * reads them back. Callers share one instance through GetInstance, which builds it from the first
 * Context passed and returns that same object on every later call. Each getter returns a fixed
 * default while its key has never been written. Each setter opens an Editor, writes one key and
 * calls commit, so the value is on disk before the setter returns. Per-item settings build their
 * key by appending an int index to a text prefix, so one method pair serves many entries.
 */
package com.fw.mongoose4g.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppData {
	/**
	 * Guards creation of _object so that two threads making the first GetInstance call at once
	 * still create only one instance.
	 */
	private static Lock lockHelper = new ReentrantLock();

	/**
	 * Process-wide instance; stays null until the first GetInstance call.
	 */
	private static AppData _object = null;

	/**
	 * Preferences file that every getter and setter below reads and writes.
	 */
	private SharedPreferences sp = null;

	/**
	 * Opens "config" in MODE_PRIVATE. Calling this directly skips the shared instance, but both
	 * instances still work on the same named preferences file.
	 */
	public AppData(Context c) {
		sp = c.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the instance under the lock only if it is absent. Later calls ignore c and return
	 * the first instance, so the context from the first caller is the one kept.
	 */
	public static AppData GetInstance(Context c) {
		lockHelper.lock();
		if (_object == null) {
			_object = new AppData(c);
		}

		lockHelper.unlock();
		return _object;
	}
	public String getServerPath() {

		// Returns an empty string when serverPath was never set.
		String value = sp.getString("serverPath", "");


		return value;
	}
	public void setServerPath(String value) {
		Editor edit = sp.edit();
		edit.putString("serverPath", value);
		// commit writes synchronously on the calling thread and returns a success flag, which is
		// dropped here; every setter in this class follows this same pattern.
		edit.commit();
	}
	public String getkey2018() {

		// Key is the literal "key2018"; it defaults to an empty string.
		String value = sp.getString("key2018", "");


		return value;
	}
	public void setkey2018(String value) {
		Editor edit = sp.edit();
		edit.putString("key2018",value);
		edit.commit();
	}
	public String getServer() {

		String value = sp.getString("server", "");


		return value;
	}
	public void setServer(String value) {
		Editor edit = sp.edit();
		edit.putString("server", value);
		edit.commit();
	}
	public int getMapType() {

		// Defaults to 1, unlike the other int settings here (userId, selectedDevice, loginType,
		// SelectedDeviceModel), which all default to 0.
		int value = sp.getInt("mapType", 1);


		return value;
	}
	
	public void setMapType(int value) {
		Editor edit = sp.edit();
		edit.putInt("mapType", value);
		edit.commit();
	}
	public int getUserId() {

		// Returns 0 until setUserId has stored a value.
		int value = sp.getInt("userId", 0);


		return value;
	}
	
	public void setUserId(int value) {
		Editor edit = sp.edit();
		edit.putInt("userId", value);
		edit.commit();
	}
	public String getUserName() {

		String value = sp.getString("userName", "");


		return value;
	}
	
	public void setUserName(String value) {
		
		Editor edit = sp.edit();
		edit.putString("userName", value);
		edit.commit();
	}
	public String getTimeZone() {

		String value = sp.getString("timeZone", "");


		return value;
	}
	
	public void setTimeZone(String value) {
		
		Editor edit = sp.edit();
		edit.putString("timeZone", value);
		edit.commit();
	}
	public int getSelectedDevice() {

		// Returns 0 while no device selection has been stored.
		int value = sp.getInt("selectedDevice", 0);


		return value;
	}
	
	public void setSelectedDevice(int value) {
		Editor edit = sp.edit();
		edit.putInt("selectedDevice", value);
		edit.commit();
	}
	public String getSelectedDeviceName() {

		String value = sp.getString("selectedDeviceName", "");


		return value;
	}
	
	public void setSelectedDeviceName(String value) {
		Editor edit = sp.edit();
		edit.putString("selectedDeviceName", value);
		edit.commit();
	}
	public String getUserPass(){
		String value=sp.getString("userPass","");
		return value;
	}
	public void setUserPass(String value){
		Editor edit=sp.edit();
		edit.putString("userPass", value);
		edit.commit();
	}
	public String getSMSPass(){
		String value=sp.getString("smsPass","");
		return value;
	}
	public void setSMSPass(String value){
		Editor edit=sp.edit();
		edit.putString("smsPass", value);
		edit.commit();
	}
	public String getCommand(){
		String value=sp.getString("command","");
		return value;
	}
	public void setCommand(String value){
		Editor edit=sp.edit();
		edit.putString("command", value);
		edit.commit();
	}

	public boolean getLoginRemember(){
		// Returns false until setLoginRemember stores a value.
		boolean value=sp.getBoolean("loginRemember",false);
		return value;
	}
	public void setLoginRemember(boolean value){
		Editor edit=sp.edit();
		edit.putBoolean("loginRemember",value);
		edit.commit();
	}
	public int getLoginType(){
		int value=sp.getInt("loginType",0);
		return value;
	}
	public void setLoginType(int value){
		Editor edit=sp.edit();
		edit.putInt("loginType", value);
		edit.commit();
	}
	public String getAlarmSet(){
		// Returns the four-character default "0000" while alarmset is unset, not an empty string.
		String value=sp.getString("alarmset","0000");
		return value;
	}
	public void setAlarmSet(String value){
		Editor edit=sp.edit();
		edit.putString("alarmset", value);
		edit.commit();
	}
	public String getAlarmSet2(){
		// Returns the fixed dash-separated default shown while alarmset2 is unset.
		String value=sp.getString("alarmset2","0-0-0-1-1-1-1-1-1-1-1");
		return value;
	}
	public void setAlarmSet2(String value){
		Editor edit=sp.edit();
		edit.putString("alarmset2", value);
		edit.commit();
	}
	public boolean getAlarmAlert(){
		// Key names are case-sensitive: this one is "AlarmAlert", while the alarm strings above
		// use lowercase "alarmset".
		boolean value=sp.getBoolean("AlarmAlert",false);
		return value;
	}
	public void setAlarmAlert(boolean value){
		Editor edit=sp.edit();
		edit.putBoolean("AlarmAlert", value);
		edit.commit();
	}
	public boolean getAlertSound(){
		boolean value=sp.getBoolean("AlertSound",false);
		return value;
	}
	public void setAlertSound(boolean value){
		Editor edit=sp.edit();
		edit.putBoolean("AlertSound",value);
		edit.commit();
	}
	public String getPhoneNum(){
		String value=sp.getString("PhoneNum","");
		return value;
	}
	public void setPhoneNum(String value){
		Editor edit=sp.edit();
		edit.putString("PhoneNum", value);
		edit.commit();
	}
	public String getMasterPhone(){
		String value=sp.getString("MasterPhone","");
		return value;
	}
	public void setMasterPhone(String value){
		Editor edit=sp.edit();
		edit.putString("MasterPhone",value);
		edit.commit();
	}
	public String getpassword(){
		String value=sp.getString("password","");
		return value;
	}
	public void setpassword(String value){
		Editor edit=sp.edit();
		edit.putString("password", value);
		edit.commit();
	}
	public boolean getAlertVibration(){
		boolean value=sp.getBoolean("AlertVibration",false);
		return value;
	}
	public void setAlertVibration( boolean value){
		Editor edit=sp.edit();
		edit.putBoolean("AlertVibration",value);
		edit.commit();
	}
	public String getDeviceListArray(){
		// Returns "0000" when no list is stored. Application.GetDeviceListArray parses this text
		// as a JSON object with an "arr" array.
		String value=sp.getString("deviceListArray","0000");
		return value;
	}
	public void setDeviceListArray(String value){
		Editor edit=sp.edit();
		edit.putString("deviceListArray", value);
		edit.commit();
	}
	public int getSelectedDeviceModel(){
		int value=sp.getInt("SelectedDeviceModel",0);
		return value;
	}
	public void setSelectedDeviceModel(int value){
		Editor edit=sp.edit();
		edit.putInt("SelectedDeviceModel",value);
		edit.commit();
	}
	public String getMonitorPhone(){
		String value=sp.getString("MonitorPhone","");
		return value;
	}
	public void setMonitorPhone(String value){
		Editor edit=sp.edit();
		edit.putString("MonitorPhone",value);
		edit.commit();
	}
	public String getZT1(int index){
		// Key is "zt1" followed by the decimal index, so index 3 reads "zt13". Unset keys give
		// "Off".
		String value=sp.getString("zt1"+index,"Off");
		return value;
	}
	public void setZT1(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt1"+index,value);
		edit.commit();
	}
	public String getZT2(int index){
		String value=sp.getString("zt2"+index,"Off");
		return value;
	}
	public void setZT2(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt2"+index,value);
		edit.commit();
	}
	public String getZT4(int index){
		// Default "30" is returned as text, so callers parse any number themselves.
		String value=sp.getString("zt4"+index,"30");
		return value;
	}
	public void setZT4(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt4"+index,value);
		edit.commit();
	}
	public String getZT5(int index){
		String value=sp.getString("zt5"+index, "0");
		return value;
	}
	public void setZT5(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt5"+index,value);
		edit.commit();
	}
	public String getZT6(int index){
		String value=sp.getString("zt6"+index,"3");
		return value;	
	}
	public void setZT6(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt6"+index,value);
		edit.commit();
	}
	public String getZT7(int index){
		String value=sp.getString("zt7"+index, "0");
		return value;
	}

	public void setZT7(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt7"+index,value);
		edit.commit();
	}
	public String getZT8(int index){
		String value=sp.getString("zt8"+index, "0");
		return value;
	}
	public void setZT8(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt8"+index,value);
		edit.commit();
	}
	public String getZT9(int index){
		// Unlike zt1 to zt8, an unset zt9 entry yields an empty string.
		String value=sp.getString("zt9"+index, "");
		return value;
	}
	public void setZT9(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt9"+index,value);
		edit.commit();
	}
	public String getZT10(int index){
		String value=sp.getString("zt10"+index, "");
		return value;
	}
	public void setZT10(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt10"+index,value);
		edit.commit();
	}
	public String getZT11(int index){
		// An unset zt11 entry yields the default "123456".
		String value=sp.getString("zt11"+index, "123456");
		return value;
	}
	public void setZT11(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt11"+index,value);
		edit.commit();
	}
	public String getZT12(int index){
		String value=sp.getString("zt12"+index, "");
		return value;
	}
	public void setZT12(String value,int index){
		Editor edit=sp.edit();
		edit.putString("zt12"+index,value);
		edit.commit();

	}
	/**
	 * Key is prefix+index with no separator. setphoneN writes under "phonen"+index, so reading its
	 * values back needs prefix "phonen".
	 */
	public String getphoneN(String prefix,int index){
		String value=sp.getString(prefix+index, "");
		return value;
	}
	public void setphoneN(String value,int index){
		Editor edit=sp.edit();
		edit.putString("phonen"+index,value);
		edit.commit();
	}
	/**
	 * setapn stores under "apn"+index, so this must be called with prefix "apn" to read those
	 * values.
	 */
	public String getapn(String prefix,int index){
		String value=sp.getString(prefix+index, "");
		return value;
	}
	public void setapn(String value,int index){
		Editor edit=sp.edit();
		edit.putString("apn"+index,value);
		edit.commit();
	}
	/**
	 * setSN stores under "sn"+index, so the matching read uses prefix "sn".
	 */
	public String getSN(String prefix,int index){
		String value=sp.getString(prefix+index, "");
		return value;
	}
	public void setSN(String value,int index){
		Editor edit=sp.edit();
		edit.putString("sn"+index,value);
		edit.commit();
	}
	public String getModel(int index){
		// Key is "Model" with a capital M, followed by the index.
		String value=sp.getString("Model"+index, "");
		return value;
	}
	public void setModel(String value,int index){
		Editor edit=sp.edit();
		edit.putString("Model"+index,value);
		edit.commit();
	}
	public boolean getskip(){
		// Defaults to true, the only boolean setting in this class without a false default.
		boolean value=sp.getBoolean("skip",true);
		return value;
	}
	public void setskip(boolean value){
		Editor edit=sp.edit();
		edit.putBoolean("skip",value);
		edit.commit();

	}
}
