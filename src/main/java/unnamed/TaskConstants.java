package unnamed;

public class TaskConstants {
    public static final int ID = 1337;
}
