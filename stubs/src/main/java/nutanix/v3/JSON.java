// Stands in for the Nutanix v3 REST client's JSON (de)serializer, on top of Gson.
package nutanix.v3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class JSON {

    private final Gson gson = new GsonBuilder().create();

    public <T> T deserialize(String body, Type returnType) {
        return gson.fromJson(body, returnType);
    }
}
