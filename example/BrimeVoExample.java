import com.brimevo._util.WHImporter;
import com.brimevo.base.WHChannel;
import com.brimevo.base.WHChannelFactory;
import com.brimevo.base.WHEnterpriseObject;
import com.brimevo.base.WHTag;
import com.brimevo.base.WHTagDataSource;
import com.brimevo.base.WHUser;
import com.brimevo.layout.WHHyperlink;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
 * The start: plays the hosting WebObjects application's part and calls the BrimeVo frameworks on the files beside
 * it, printing what each step returns.
 */
public class BrimeVoExample extends WOApplication {

	public static void main(String[] args) {
		// The instance is created only for the work its constructor does; it is not kept.
		new BrimeVoExample();
		EOEditingContext ec = new EOEditingContext();

		// import the resources of the XML file, tagged under "example/"
		NSDictionary imported = WHImporter.fetchDictionaryFromURL("example/resources.xml", "example/resources.map.xml");
		// The resources are inserted into ec. The status lists the inserted ones under
		// InsertedKey.
		NSDictionary status = WHImporter.insertResources(ec, (NSArray) imported.objectForKey("resources"), "WHStreamingResource",
				"example/", null, WHImporter.IgnoreAndTag, true, true, true, true, false);
		System.out.println("Imported: " + urls((NSArray) status.objectForKey(WHImporter.InsertedKey)));

		// fetch them back by a tag and by a keyword
		WHTagDataSource byTag = new WHTagDataSource(ec);
		// The tag is looked up in ec, the same editing context the data source fetches into.
		byTag.addToRequiredTags(WHTag.tagForPath(ec, "example/music/jazz/bebop", false));
		System.out.println("Tagged example/music/jazz/bebop: " + urls(byTag.sortedResources(ec, "WHStreamingResource")));
		WHTagDataSource byKeyword = new WHTagDataSource(ec);
		byKeyword.setKeywordString("ballad");
		System.out.println("With the keyword ballad: " + urls(byKeyword.sortedResources(ec, "WHStreamingResource")));

		// the guest user with a channel from a channel factory
		WHUser guest = WHUser.guestUser(ec, "WHUser");
		WHChannelFactory factory = WHEnterpriseObject.forceChannelFactory(ec, "WHComponentChannelFactory", null,
				new NSDictionary(new Object[] { "Headlines", "HeadlinesChannel" }, new Object[] { "name", "componentName" }));
		factory.createInstanceForUser(ec, guest);
		// This saves before the channels are read and the global ID is encoded, so the guest and
		// its new channel are saved objects with permanent global IDs rather than temporary ones.
		ec.saveChanges();
		System.out.println("Guest " + guest.login() + " has the channels: " + guest.sortedEnabledChannels("main").valueForKey("name"));

		// a global ID as a string, and back in another editing context
		String encoded = WHEnterpriseObject.encodedGlobalIDForObject(guest);
		// A fresh editing context shows that the string alone identifies the object. The result is
		// a fault, fired by the valueForKey below.
		EOEnterpriseObject decoded = WHEnterpriseObject.faultForEncodedGlobalID(new EOEditingContext(), encoded);
		System.out.println("Global ID string " + encoded + " decodes to the user " + decoded.valueForKey("login"));

		// one link, rendered as the application server renders a dynamic element
		NSDictionary bindings = new NSDictionary(new Object[] { WOAssociation.associationWithValue("/search"),
				WOAssociation.associationWithValue("jazz"), WOAssociation.associationWithValue("Jazz") }, new Object[] { "href", "?q", "string" });
		WOResponse response = new WOResponse();
		// The request has no content; the context exists only to satisfy appendToResponse.
		new WHHyperlink("WHHyperlink", bindings, null).appendToResponse(response, new WOContext(new WORequest(null)));
		System.out.println("Link: " + response.contentString());
	}

	/**
	 * Key-value coding on an NSArray collects each element's url, so the result is parallel to
	 * resources.
	 */
	private static NSArray urls(NSArray resources) {
		return (NSArray) resources.valueForKey("url");
	}
}
