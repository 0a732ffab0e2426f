import java.beans.SimpleBeanInfo;

/**
 * Stock BeanInfo class for form builders that support Beans.
**/
public class ZImageAppletBeanInfo extends SimpleBeanInfo
{
}
