/*
 * Holds two names joined by a dependency and whether that dependency is hard; the two-argument
 * constructor sets hard to false.
 */
package syvodex.lib.finance.pricing.models;

public class Dependency{

    public String name1 = null;
    public String name2 = null;
    public boolean hard;

    public Dependency(String name1, String name2)
    {
        this.name1 = name1;
        this.name2 = name2;
        this.hard = false;
    }

    public Dependency(String name1, String name2, boolean hard)
    {
        this.name1 = name1;
        this.name2 = name2;
        this.hard = hard;
    }
}
