/*
 * Gson-bound entry for a main function whose identity is the Function value alone. equals and
 * hashCode ignore name, sort and id, so two entries with the same Function are treated as one in a
 * set or map.
 */
package app.login.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class MainFunction {
    @SerializedName("Nombre")
    private String name;

    @SerializedName("Sort")
    private String sort;

    @SerializedName("Id")
    private String identifier;

    @SerializedName("Function")
    private String function;

    public MainFunction(String function) {
        this.function = function;
    }

    public String getName() {
        return name;
    }

    /**
     * For FuncMiEntorno, a null, empty or "0" sort is replaced by "7" and stored in the field, so
     * later reads and toString also see "7".
     */
    public String getSort() {
        if (Objects.equals(function, "FuncMiEntorno")){
            if (sort == null || sort.isEmpty() || sort.equals("0")){
                sort = "7";
            }
        }
        return sort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (this.getClass() != o.getClass()) return false;
        MainFunction f = (MainFunction) o;
        // Two null function values count as equal.
        if (function == null) {
            return f.function == null;
        } else return function.equals(f.function);
    }

    @Override
    public int hashCode() {
        return function.hashCode();
    }

    @Override
    public String toString() {
        System.out.println("TOSTRING");
        return "FuncionesPrincipales{" +
                "Id='" + identifier + '\'' +
                ", Nombre='" + name + '\'' +
                ", Sort='" + sort + '\'' +
                ", Function='" + function + '\'' +
                '}';
    }
}
