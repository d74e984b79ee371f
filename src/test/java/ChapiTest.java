/*
 * Checks that another application's request through the content handler registry opens the image.
 * The options form must show its name, type and height, and the request must end with status OK.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ChapiTest
{
    @Test
    public void anotherApplicationsRequestOpensTheImage() throws Exception
    {
        Phone.image(Phone.folder("chapi"), "photo.jpg", 32, 24);
        // The property is set before the phone starts.
        System.setProperty("microedition.chapi.version", "1.0");
        Phone.start();

        Invocation request = new Invocation("file:///c:/chapi/photo.jpg", "image/jpeg");
        Registry.getRegistry("Other").invoke(request);
        Form options = Phone.awaitOptions();
        assertEquals("photo.jpg", options.getTitle());
        // The type text ends with a newline; Tinggi shows the height of the 32 x 24 picture.
        assertEquals("JPEG\n", Phone.text(options, "Tipe: "));
        assertEquals("24", Phone.text(options, "Tinggi: "));
        assertEquals(Invocation.OK, request.getStatus());
    }
}
