import com.obrerix.zxub.utils2.http.util.ZRequest;
import com.obrerix.zxub.utils2.web.WebUtil;

import java.util.Map;

/**
 * Fetches the page at the URL given on the command line and prints the fields of its forms.
 */
public class FormFields {
	public static void main(String[] args) throws Exception {
		String html = ZRequest.Get(args[0]).execute().returnContent().asString("AUTO");
		for (Map.Entry<String, String> field : WebUtil.getFormInputs(html).entrySet()) {
			System.out.println(field.getKey() + " = " + field.getValue());
		}
	}
}
