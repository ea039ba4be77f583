/*
 * Returns most content arrays unchanged. Blog categories are copied, each with its post count
 * added. Testimonials are masked and paged, or passed to TransactionApi when a transaction_id is
 * given.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stand-in's content blocks: FAQ, blog and testimonials. */
class ContentApi {

    static void register(StubServer server) {
        JSONObject state = server.state();
        server.block("faqs", (args, user) -> StubServer.results(state.getJSONArray("faqs")));
        server.block("blog_category", (args, user) -> {
            JSONArray categories = new JSONArray();
            JSONArray all = state.getJSONArray("blog_categories");
            for (int i = 0; i < all.length(); i++) {
                JSONObject category = new JSONObject(all.getJSONObject(i).toString());
                category.put("total_posts", countPosts(state.getJSONArray("blog"), category.getString("slug")));
                categories.put(category);
            }
            return StubServer.results(categories);
        });
        server.block("blog", (args, user) ->
                StubServer.page(state.getJSONArray("blog"), state.getInt("blog_page_size"), args));
        server.block("testimonial", (args, user) -> {
            // with a transaction id: the user's own testimonial about that transaction
            if (args.containsKey("transaction_id")) return TransactionApi.testimonialOf(state, user, args.get("transaction_id"));
            JSONArray items = new JSONArray();
            JSONArray all = state.getJSONArray("testimonials");
            for (int i = 0; i < all.length(); i++) {
                JSONObject stored = all.getJSONObject(i);
                items.put(new JSONObject()
                        .put("is_user", user != null && user.getString("username").equals(stored.getString("user")))
                        .put("name", stored.getString("name"))
                        .put("phone", StubServer.maskPhone(stored.getString("phone")))
                        .put("message", stored.getString("message"))
                        .put("date", stored.getString("date")));
            }
            return StubServer.page(items, state.getInt("testimonial_page_size"), args);
        });
    }

    private static int countPosts(JSONArray posts, String slug) throws org.json.JSONException {
        int count = 0;
        for (int i = 0; i < posts.length(); i++) {
            JSONArray categories = posts.getJSONObject(i).getJSONArray("category");
            for (int j = 0; j < categories.length(); j++) {
                if (categories.getString(j).equals(slug)) count++;
            }
        }
        return count;
    }
}
