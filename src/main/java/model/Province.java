package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A province with its cities, from the server's regional list:
 * {@code {id, name, cities: [{id, name}]}}.
 */
public class Province {

    private final int id;
    private final String name;
    private final ArrayList<City> cities;

    public Province(int id, String name, ArrayList<City> cities) {
        this.id = id;
        this.name = name;
        this.cities = cities;
    }

    /** Missing fields read as 0, "" and no cities. */
    public static Province fromJson(JSONObject json) {
        ArrayList<City> cities = new ArrayList<>();
        JSONArray list = json.optJSONArray("cities");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject city = list.optJSONObject(i);
            if (city != null) {
                cities.add(new City(city.optInt("id"), city.optString("name")));
            }
        }
        return new Province(json.optInt("id"), json.optString("name"), cities);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<City> getCities() {
        return cities;
    }
}
