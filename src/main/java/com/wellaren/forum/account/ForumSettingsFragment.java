/*
 * Shows the preference screen for one forum module, reading the module id from the arguments and
 * giving the signature preference a key that is specific to that module. The activity's
 * configuration is applied again on resume and on every configuration change.
 */
package com.wellaren.forum.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.ActivityHelper;
import com.wellaren.util.ErrorLogger;
import com.correct.score.fixed.matches.R;

public final class ForumSettingsFragment extends com.github.machinarius.preferencefragment.PreferenceFragment 
{   
   protected long moduleId;
   private ApplicationContext appContext;
   private EditTextPreference signaturePref;
 
   
   @Override
   public void onConfigurationChanged(Configuration theConfig)
   {
       super.onConfigurationChanged(theConfig);
       ActivityHelper.applyConfiguration(getActivity());
   }

   @Override
   public void onResume()
   {
      ActivityHelper.applyConfiguration(getActivity());
      super.onResume();
   }
   
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
	{
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The arguments are read before super.onCreate, so moduleId is already set when the
      // preferences are built below.
      appContext = (ApplicationContext) getActivity().getApplicationContext();
      
      try 
      {
	      Bundle args = getArguments();
	      if (args != null) 
	      {
	        if (args.containsKey("ARG_MODULE_ID")) 
	        {
	          moduleId = args.getLong("ARG_MODULE_ID");                
	        } 
	        else 
	        {
	          // Without a module id the hosting activity is closed. A null bundle is not checked
	          // here and leaves moduleId at 0.
	          getActivity().finish();
	        }
	      }      
      } 
      catch (Exception ex) 
      {
         ErrorLogger.log(ex);
      }      
      
      super.onCreate(savedInstanceState);
      

	   addPreferencesFromResource(R.xml.forum_settings);
	   // The signature is stored per forum module
	   signaturePref = (EditTextPreference) findPreference("FORUM_SETTINGS_SIGNATURE");
	   // Example: module 7 uses the key "FORUM_SETTINGS_SIGNATURE_7", so each forum module keeps
	   // its own signature.
	   signaturePref.setKey("FORUM_SETTINGS_SIGNATURE_" + moduleId);
	   // The preference read its value under the plain key; it is read again under the module's key.
	   signaturePref.setText(signaturePref.getSharedPreferences().getString(signaturePref.getKey(), null));
   }
}
