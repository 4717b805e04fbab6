// Stand-in for the app's REST backend: the list of route groups the server registers.
package standin;

/** Each group registers its paths and seeds its state from stubs/host/data. */
class Routes {
    static void registerAll(Backend b) {
        AccountRoutes.register(b);
        PairRoutes.register(b);
        ModelRoutes.register(b);
        ArticleRoutes.register(b);
    }
}
