package androidx.databinding;

/**
 * The merged mapper the data-binding compiler writes for the application module. DataBindingUtil
 * creates it and asks it for every binding; it hands on to the app's mapper, whose dependencies
 * (the base adapters' mapper) MergedDataBinderMapper adds in turn.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  /**
   * The app's mapper is added here; without it no binding class of the app is found.
   */
  DataBinderMapperImpl() {
    addMapper(new com.prilavik.one.AppDataBinderMapper());
  }
}
