/*
 * Loads a list of entries from an Android XML resource and serves them as text rows in a list. The
 * string constructor maps each known name to its resource id, and any other name falls back to the
 * profession resource. init creates the tags vector, keeps the activity and parses the resource.
 * processXML turns each start tag that has attributes into a SingleXMLTag and fills the shared
 * tags vector, which the adapter methods then read by position.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.R;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * class for storing profession names from xml resource files
 */
public class ProfXmlListModel extends ListModel
{
	/**
	 * Used only to get the layout inflater when getView has no view to reuse.
	 */
	Activity activity;
	/**
	 * Filled once by processXML during construction, and a tag's index is its list position.
	 */
	Vector<SingleXMLTag> tags;
	
	public ProfXmlListModel(Activity activity, int xmlResID)
	{
		init(activity, xmlResID);
	}

	/**
	 * Names are compared exactly, so "specialty_dental" loads R.xml.specialty_dental while
	 * "Specialty_Dental" or any unknown name loads R.xml.profession, and a null name throws
	 * NullPointerException at the first equals.
	 */
	public ProfXmlListModel(Activity activity, String xmlResName)
	{
		if (xmlResName.equals("specialty_np"))
			init(activity, R.xml.specialty_np);
		else if (xmlResName.equals("specialty_nurse"))
			init(activity, R.xml.specialty_nurse);
		else if (xmlResName.equals("specialty_physician"))
			init(activity, R.xml.specialty_physician);
		else if (xmlResName.equals("specialty_academic"))
			init(activity, R.xml.specialty_academic);
		else if (xmlResName.equals("specialty_administration"))
			init(activity, R.xml.specialty_administration);
		else if (xmlResName.equals("specialty_allied_health"))
			init(activity, R.xml.specialty_allied_health);
		else if (xmlResName.equals("specialty_basic_science"))
			init(activity, R.xml.specialty_basic_science);
		else if (xmlResName.equals("specialty_clinical_nurse_specialist"))
			init(activity, R.xml.specialty_clinical_nurse_specialist);
		else if (xmlResName.equals("specialty_clinical_professional"))
			init(activity, R.xml.specialty_clinical_professional);
		else if (xmlResName.equals("specialty_comp_alt_medicine"))
			init(activity, R.xml.specialty_comp_alt_medicine);
		else if (xmlResName.equals("specialty_dental"))
			init(activity, R.xml.specialty_dental);
		else if (xmlResName.equals("specialty_higher_education"))
			init(activity, R.xml.specialty_higher_education);
		else if (xmlResName.equals("specialty_neurology"))
			init(activity, R.xml.specialty_neurology);
		else if (xmlResName.equals("specialty_neurosurgery"))
			init(activity, R.xml.specialty_neurosurgery);
		else if (xmlResName.equals("specialty_nurse_practitioner"))
			init(activity, R.xml.specialty_nurse_practitioner);
		else if (xmlResName.equals("specialty_nursing__lpn"))
			init(activity, R.xml.specialty_nursing__lpn);
		else if (xmlResName.equals("specialty_nursing__rn"))
			init(activity, R.xml.specialty_nursing__rn);
		else if (xmlResName.equals("specialty_oncology"))
			init(activity, R.xml.specialty_oncology);
		else if (xmlResName.equals("specialty_pharmacology"))
			init(activity, R.xml.specialty_pharmacology);
		else if (xmlResName.equals("specialty_pharmacy"))
			init(activity, R.xml.specialty_pharmacy);
		else if (xmlResName.equals("specialty_physician__anesthesiology"))
			init(activity, R.xml.specialty_physician__anesthesiology);
		else if (xmlResName.equals("specialty_physician__cardiology"))
			init(activity, R.xml.specialty_physician__cardiology);
		else if (xmlResName.equals("specialty_physician__emergency"))
			init(activity, R.xml.specialty_physician__emergency);
		else if (xmlResName.equals("specialty_physician__medical_sub_specialties"))
			init(activity, R.xml.specialty_physician__medical_sub_specialties);
		else if (xmlResName.equals("specialty_physician__medical_toxicology"))
			init(activity, R.xml.specialty_physician__medical_toxicology);
		else if (xmlResName.equals("specialty_physician__misc"))
			init(activity, R.xml.specialty_physician__misc);
		else if (xmlResName.equals("specialty_physician__ob_gyn"))
			init(activity, R.xml.specialty_physician__ob_gyn);
		else if (xmlResName.equals("specialty_physician__pathology"))
			init(activity, R.xml.specialty_physician__pathology);
		else if (xmlResName.equals("specialty_physician__pediatrics"))
			init(activity, R.xml.specialty_physician__pediatrics);
		else if (xmlResName.equals("specialty_physician__primary_care"))
			init(activity, R.xml.specialty_physician__primary_care);
		else if (xmlResName.equals("specialty_physician__psychiatry"))
			init(activity, R.xml.specialty_physician__psychiatry);
		else if (xmlResName.equals("specialty_physician__radiology"))
			init(activity, R.xml.specialty_physician__radiology);
		else if (xmlResName.equals("specialty_physiciansurgical_sub_specialties"))
			init(activity, R.xml.specialty_physiciansurgical_sub_specialties);
		else if (xmlResName.equals("specialty_public_health"))
			init(activity, R.xml.specialty_public_health);
		else if (xmlResName.equals("specialty_sales__marketing"))
			init(activity, R.xml.specialty_sales__marketing);
		else if (xmlResName.equals("specialty_scientific_research"))
			init(activity, R.xml.specialty_scientific_research);
		else if (xmlResName.equals("specialty_visioncare"))
			init(activity, R.xml.specialty_visioncare);
		else
			init(activity, R.xml.profession);
	}

	/**
	 * Passing -1 skips parsing and leaves an empty but non-null vector, so getCount returns 0
	 * instead of failing.
	 */
	private void init(Activity activity, int xmlResId)
	{
		tags = new Vector<SingleXMLTag>();
		this.activity = activity;
		if (xmlResId != -1)
			processXML(tags, activity, xmlResId);
	}
	
	@Override
	public int getCount()
	{
		return tags.size();
	}

	@Override
	public Object getItem(int position)
	{
		// An out-of-range position throws ArrayIndexOutOfBoundsException from Vector.get rather
		// than returning null.
		return tags.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflates only when there is no view to recycle, and a recycled view just gets its text
		// replaced.
		if (convertView == null) {
			LayoutInflater vi = activity.getLayoutInflater();
            convertView = vi.inflate(R.layout.prof_list_item, null);
        }
		// The root view of prof_list_item must be a TextView, or this cast throws
		// ClassCastException.
		TextView tv = (TextView)convertView;
		tv.setText(tags.get(position).getText());
		return convertView;	
    }

	private void processXML(Vector<SingleXMLTag> tags, Context context, int xmlResID)
	{
		XmlResourceParser xrp = context.getResources().getXml(xmlResID);
		try {
			// Holds the tag still being built, which is stored only when the next start tag
			// arrives or the document ends, so any text that follows its start tag can still be
			// attached.
			SingleXMLTag tag = null;
			int ev = xrp.getEventType();
			while (ev != XmlResourceParser.END_DOCUMENT) {
				if (ev == XmlResourceParser.START_TAG) {
					// For example, <a x="1">Foo</a><a y="2">Bar</a> builds a tag with ["1"] and
					// text Foo, stores it when the second start tag is seen, and then builds ["2"]
					// with Bar, which is stored after the loop.
					if (tag != null)	// store previous tag
						tags.add(tag);
					tag = null;
					// A start tag with no attributes leaves tag null, so that element and any text
					// right after it are dropped, as with an attribute-less root element.
					for (int i=0; i<xrp.getAttributeCount(); ++i) {
						if (tag == null)
							tag = new SingleXMLTag();
						// Only attribute values are kept, in parser order, and attribute names are
						// discarded.
						tag.setAttr(xrp.getAttributeValue(i));
					}
				}
				else if (ev == XmlResourceParser.TEXT) {
					if (tag != null)
						tag.setText(xrp.getText());
				}
				// End tags and other event types are skipped, and only start tags and text change
				// the state.
				ev = xrp.next();
			}
			if (tag != null)	// store last tag
				tags.add(tag);
		} catch (XmlPullParserException e) {
			// After a parse or read error the tags already stored stay in the list, but the
			// pending tag is lost.
			Log.e("ub", e.toString());
		} catch (IOException e) {
			Log.e("ub", e.toString());
		}
	}

	/**
	 * inner class for storing a single XML tag
	 */
	public class SingleXMLTag {
		private String text;
		/**
		 * Values in the order setAttr received them, so getAttr(0) is the first attribute value of
		 * the element.
		 */
		private Vector<String> attributes;
		
		public SingleXMLTag()
		{
			// Stays null when no text event follows the element's start tag.
			text = null;
			attributes = new Vector<String>();
		}
		public void setAttr(String attr)
		{
			attributes.add(attr);
		}
		public void setText(String text)
		{
			this.text = text;
		}
		public String getAttr(int i)
		{
			// An index past the end yields "" instead of throwing, but a negative index still
			// throws from elementAt.
			if (i >= attributes.size())
				return "";
			return attributes.elementAt(i);
		}
		public int getAttributesSize()
		{
			return attributes.size();
		}
		public String getText()
		{
			return text;
		}
	}
}
