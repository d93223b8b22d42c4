import app.util.MiscUtils;
import common.Pair;
import org.json.JSONObject;

/* Reads the "scores" pairs and the "labels" map of the JSON text given as the first argument. */
public class Example {
    public static void main(String[] args) {
        JSONObject json = new JSONObject(args[0]);
        for (Pair<String, Integer> pair : MiscUtils.optStringIntPairs(json, "scores")) {
            System.out.println(pair.first + " = " + pair.second);
        }
        System.out.println("labels: " + MiscUtils.optStringMap(json, "labels"));
    }
}
