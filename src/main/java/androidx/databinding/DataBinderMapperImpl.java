package androidx.databinding;

/**
 * Stands in for the mapper the data binding compiler generates: DataBindingUtil creates it and it
 * hands each layout to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.galteren.app.DataBinderMapperImpl());
    }
}
